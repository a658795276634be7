/*
 * Static facade over a CodecContext. Each operation rejects null arguments, checks that the
 * context is a decoder or an encoder as needed, then delegates to codec.decoder or codec.encoder
 * with the context's handle and events. createDecoder and createEncoder build the context,
 * choosing an implementation from the format value and applying EventSetup defaults.
 * J2kImageReader drives decoding in this order: createDecoder, setupDecoder, readHeader, then
 * setDecodeArea, readTileHeader and readCodestream. Failures come back as false, -1 or null; of
 * these methods, only setupDecoder and readHeader report a wrong context kind through the error
 * handler.
 */
package com.solvalio.tiles;

import java.io.IOException;

public class OpenJpegApi {

    /**
     * True for 3 through 6 inclusive, so 2 and 7 return false.
     */
    public static boolean isRateMode(int value)
    {
        if (value < FLAG_THREE || value > FLAG_SIX)
            return false;
        
        return true;
    }

    /**
     * True only for exactly 7.
     */
    public static boolean isMaxLevel(int value)
    {
        if (value != FLAG_SEVEN)
            return false;
        
        return true;
    }

    /**
     * Inclusive range 256..779, so 779 passes and 780 fails.
     */
    public static boolean isCodedRange(int value)
    {
        if (value < SIZE_256 || value > 779)
            return false;
        
        return true;
    }

    /**
     * Inclusive range 1024..2203.
     */
    public static boolean isExtendedRange(int value)
    {
        if (value < SIZE_1024 || value > 2203)
            return false;
        
        return true;
    }

    /**
     * Tests bit 15 (32768) alone, so 32769 gives true and 32767 gives false.
     */
    public static boolean isHighBitSet(int value)
    {
        if ((value & FLAG_32768) != 0)
            return true;
        
        return false;
    }

    /**
     * The three handler setters store a callback and its user data in codec.events. They fail only
     * on a null codec and accept decoder and encoder contexts alike.
     */
    static boolean setInfoHandler(CodecContext codec, EventHandler handler, Object data)
    {
        if (codec == null)
            return false;

        codec.events.infoHandler = handler;
        codec.events.infoData = data;

        return true;
    }

    static boolean setWarningHandler(CodecContext codec, EventHandler handler, Object data)
    {
        if (codec == null)
            return false;

        codec.events.warningHandler = handler;
        codec.events.warningData = data;

        return true;
    }

    static boolean setErrorHandler(CodecContext codec, EventHandler handler, Object data)
    {
        if (codec == null)
            return false;

        codec.events.errorHandler = handler;
        codec.events.errorData = data;

        return true;
    }

    static public final int CODEC_NONE = -1;
    /**
     * createDecoder and createEncoder switch on the values of PROG_LRCP (0) and PROG_RPCL (2), and
     * any other value yields null.
     */
    static public final int PROG_LRCP = 0;
    static public final int PROG_RLCP = 1;
    static public final int PROG_RPCL = 2;
    static public final int PROG_PCRL = 3;
    static public final int PROG_CPRL = 4;
    static public final int MODE_UNKNOWN = -1;
    static public final int MODE_ZERO = 0;
    static public final int MODE_ONE = 1;
    static public final int MODE_TWO = 2;
    static public final int MODE_THREE = 3;
    static public final int MODE_FOUR = 4;
    static public final int MODE_FIVE = 5;

    static public final int OPT_NONE = 0;
    static public final int OPT_THREE = 3;
    static public final int OPT_FOUR = 4;
    static public final int MAX_PACKET_FLAG = 33024;
    static public final int CODE_ZERO = 0;

    static public final int CODE_ONE = 1;
    static public final int CODE_TWO = 2;
    static public final int CODE_THREE = 3;

    static public final int QUANT_STEP_A = 1302083;
    static public final int QUANT_STEP_B = 651041;
    static public final int QUANT_STEP_C = 1041666;
    static public final int QUANT_STEP_D = 520833;

    static public final int LAYER_NONE = -1;
    static public final int LAYER_ZERO = 0;
    static public final int LAYER_ONE = 1;
    static public final int LAYER_TWO = 2;
    static public final int LAYER_THREE = 3;
    static public final int LAYER_FOUR = 4;

    static public final int FLAG_ZERO = 0;
    static public final int FLAG_ONE = 1;
    static public final int FLAG_TWO = 2;

    static public final int FLAG_32768 = 32768;

    static public final int FLAG_THREE = 3;
    static public final int FLAG_FOUR = 4;
    static public final int FLAG_FIVE = 5;
    static public final int FLAG_SIX = 6;
    static public final int FLAG_SEVEN = 7;
    static public final int SIZE_256 = 256;
    static public final int SIZE_512 = 512;
    static public final int SIZE_768 = 768;
    static public final int SIZE_1024 = 1024;
    static public final int SIZE_1025 = 1025;
    static public final int SIZE_1026 = 1026;
    static public final int SIZE_1027 = 1027;
    static public final int SIZE_2048 = 2048;
    static public final int SIZE_2049 = 2049;
    static public final int BIT_ONE = 1;
    static public final int BIT_TWO = 2;
    static public final int BIT_FOUR = 4;
    static public final int BIT_EIGHT = 8;
    static public final int BIT_SIXTEEN = 16;
    static public final int BIT_THIRTYTWO = 32;
    static public final int BIT_128 = 128;
    static public final int BIT_256 = 256;

    static public final int ZERO_VALUE = 0;
    static public final int VALUE_256 = 256;
    static public final int VALUE_ONE = 1;

    static public final int VALUE_TWO = 2;
    static public final int VALUE_4096 = 4096;
    static public final int VALUE_33 = 33;
    static public final int VALUE_97 = 97;
    static public final int VALUE_10 = 10;
    static public final int VALUE_1048576 = 1048576;
    static public final int VALUE_1000 = 1000;
    static public final int MAX_LEVELS = 10;
    static public final int VALUE_10B = 10;
    static public final int VALUE_16A = 16;

    static public final int VALUE_16B = 16;
    static public final int VALUE_512B = 512;

    static public final String INDEX_FILE_NAME_KEY = "jpwl_index_privatefilename";

    static public final int VALUE_3 = 3;

    static public final int VALUE_8192 = 8192;

    static public final int VALUE_2 = 2;

    static public final int VALUE_65450 = 65450;

    private static final String VERSION_STRING = "2.1.0";

    public static String getVersion()
    {
        return VERSION_STRING;
    }

    public static CodecContext createDecoder(int format)
    {
        CodecContext codec = null;

        codec = new CodecContext();
        // Marking the context as a decoder makes the decode-side methods accept it and the
        // encode-side ones reject it.
        codec.isDecoder = true;

        switch (format) {
        case 0:
            codec.decoder = new J2kCodecImpl();
            codec.handle = J2kCodecImpl.createDecoderHandle();
            break;
        case 2:
            codec.decoder = new Jp2CodecImpl();
            codec.handle = Jp2CodecImpl.createHandle(true);
            break;
        default:
            // Unsupported format values return before the event defaults are applied.
            return null;
        }

        EventSetup.setDefaults(codec.events);

        return codec;
    }

    public static void setDefaultDecodeParams(DecodeParams params)
    {
        // A null params is ignored. Otherwise reduce, layer and flags are set to 0 and both format
        // fields to -1.
        if (params != null) {
            params.reduce = 0;
            params.layer = 0;
            params.format = -1;
            params.codecFormat = -1;
            params.flags = 0;
        }
    }

    public static boolean setupDecoder(CodecContext codec, DecodeParams params)
    {
        if (codec == null || params == null)
            return false;

        // An encoder context is reported through the error handler and returns false without
        // calling setup.
        if (!codec.isDecoder) {
            codec.events.errorHandler
                    .report(
                            "Codec provided to the opj_setup_decoder function is not"
                                    + " a decompressor handler.\n", null);
            return false;
        }

        // The delegate's setup outcome is not consulted; true is returned whenever the guards
        // pass.
        codec.decoder.setup(codec.handle, params);
        return true;
    }

    /**
     * image is a one-element out-array, and J2kImageReader reads element 0 after a true return.
     */
    public static boolean readHeader(SeekableInput input, CodecContext codec,
            J2kImage[] image) throws IOException
    {
        if (codec == null || input == null)
            return false;

        if (!codec.isDecoder) {
            codec.events.errorHandler
                    .report(
                            "Codec provided to the opj_read_header function is not"
                                    + " a decompressor handler.\n", null);
            return false;
        }

        return codec.decoder.readHeader(input, codec.handle, image,
                codec.events);
    }

    public static boolean readTileHeader(CodecContext codec,
            SeekableInput input, J2kImage image) throws IOException
    {
        if (codec == null || input == null)
            return false;

        // Encoder contexts are refused here without a report, unlike in setupDecoder and
        // readHeader.
        if (!codec.isDecoder)
            return false;
        return codec.decoder.readTileHeader(codec.handle, input, image,
                codec.events);
    }

    public static boolean setDecodeArea(CodecContext codec, J2kImage image,
            int startX, int startY, int endX, int endY)
    {
        if (codec == null)
            return false;

        if (!codec.isDecoder)
            return false;
        // Bounds are forwarded unchanged with image and events; J2kImageReader passes all zeros.
        return codec.decoder.setDecodeArea(codec.handle, image, startX, startY,
                endX, endY, codec.events);
    }

    /**
     * Unlike most methods here, this one is an instance method. Its int and boolean arrays act as
     * out-parameters, and among them only tileIndex and offsetX are null-checked.
     */
    boolean readTileLayout(CodecContext codec, SeekableInput input,
            int[] tileIndex, int[] offsetX, int[] offsetY, int[] numTilesX,
            int[] numTilesY, int[] tileWidth, int[] tileHeight, boolean[] flag)
            throws IOException
    {
        if (codec == null || input == null || offsetX == null
                || tileIndex == null)
            return false;

        if (!codec.isDecoder)
            return false;

        return codec.decoder.readTileLayout(codec.handle, tileIndex, offsetX,
                offsetY, numTilesX, numTilesY, tileWidth, tileHeight, flag,
                input, codec.events);
    }

    /**
     * Delegates to the decoder's readTileBytes; a null codec, input or buffer, or an encoder
     * context, returns false.
     */
    boolean readTileBytes(CodecContext codec, int numTiles, byte[] buffer,
            int length, SeekableInput input) throws IOException
    {
        if (codec == null || input == null || buffer == null)
            return false;

        if (!codec.isDecoder)
            return false;

        return codec.decoder.readTileBytes(codec.handle, numTiles, buffer,
                length, input, codec.events);
    }

    public static boolean decodeTile(CodecContext codec, SeekableInput input,
            J2kImage image, int tileIndex) throws IOException
    {
        if (codec == null || input == null)
            return false;

        if (!codec.isDecoder)
            return false;
        return codec.decoder.decodeTile(codec.handle, input, image,
                codec.events, tileIndex);
    }

    /**
     * Returns true for any non-null codec, whatever the delegate does, and does not check
     * isDecoder.
     */
    boolean selectTile(CodecContext codec, int tileIndex)
    {
        if (codec == null)
            return false;

        codec.decoder.selectTile(codec.handle, tileIndex, codec.events);
        return true;
    }

    public static CodecContext createEncoder(int format)
    {
        CodecContext codec = null;

        codec = new CodecContext();
        codec.isDecoder = false;

        // Mirrors createDecoder, but uses createEncoderHandle for value 0 and createHandle(false)
        // for value 2.
        switch (format) {
        case 0:
            codec.encoder = new J2kCodecImpl();
            codec.handle = J2kCodecImpl.createEncoderHandle();
            break;
        case 2:
            codec.encoder = new Jp2CodecImpl();
            codec.handle = Jp2CodecImpl.createHandle(false);
            break;
        default:
            return null;
        }

        EventSetup.setDefaults(codec.events);
        return codec;
    }

    /**
     * Defaults are six resolutions, 64 by 64 code blocks, one layer and one component, with -1 for
     * targetSize, targetLayer and maxRate and zero or false elsewhere. Of layerRates, only element
     * 0 is reset.
     */
    static void setDefaultEncodeParams(EncodeParams params)
    {
        if (params != null) {
            params.imageOffsetX = 0;
            params.flags = 0;
            params.imageOffsetY = 0;
            params.numResolutions = 6;
            params.codeBlockStyle = 0;
            params.codeBlockWidth = 64;
            params.codeBlockHeight = 64;
            params.roiShift = 0;
            params.targetSize = -1;
            params.numLayers = 1;
            params.numComponents = 1;
            params.inputFormat = '\0';
            params.targetLayer = -1;
            params.maxRate = -1;
            params.layerRates[0] = 0.0F;
            params.progressionOrder = 0;
            params.roiComponent = 0;
            params.mctMode = 0;
            params.precinctMode = 0;
            params.rateControlled = false;
        }
    }

    static boolean setupEncoder(CodecContext codec, EncodeParams params,
            J2kImage image)
    {
        if (codec == null || params == null || image == null)
            return false;

        // Decoder contexts are rejected, and unlike in the encode calls a null image also fails.
        if (codec.isDecoder)
            return false;

        codec.encoder.configure(codec.handle, params, image, codec.events);
        return true;
    }

    static boolean encodeImage(CodecContext codec, J2kImage image,
            OutputSink output) throws IOException
    {
        if (codec == null || output == null)
            return false;

        if (codec.isDecoder)
            return false;

        return codec.encoder.encodeImage(codec.handle, output, image,
                codec.events);
    }

    static boolean encodeHeader(CodecContext codec, OutputSink output)
            throws IOException
    {
        // encodeHeader and encodeFinish share the same guards: a null codec or output, or a
        // decoder context, gives false.
        if (codec == null || output == null)
            return false;

        if (codec.isDecoder)
            return false;
        return codec.encoder.encodeHeader(codec.handle, output, codec.events);
    }

    static boolean encodeFinish(CodecContext codec, OutputSink output)
            throws IOException
    {
        if (codec == null || output == null)
            return false;

        if (codec.isDecoder)
            return false;

        return codec.encoder.encodeFinish(codec.handle, output, codec.events);
    }

    public static boolean readCodestream(CodecContext codec, SeekableInput input)
            throws IOException
    {
        if (codec == null || input == null)
            return false;

        if (!codec.isDecoder)
            return false;
        // J2kImageReader.decode calls this only after readTileHeader succeeds.
        return codec.decoder.readCodestream(codec.handle, input, codec.events);
    }

    /**
     * Returns -1 for a null codec or an encoder context; otherwise returns the decoder's current
     * tile, which J2kImageReader keeps as currentTileIndex.
     */
    public static int getCurrentTile(CodecContext codec)
    {
        if (codec == null)
            return -1;

        if (!codec.isDecoder)
            return -1;

        return codec.decoder.currentTile(codec.handle);
    }

    boolean allocateEncodeBuffer(EncodeParams params, float[] colPtrs,
            int[] cBlockStyleArr, int maxNumTiles)
    {
        // Afterwards bits 32768 and 256 are both set. If 32768 was already set, 256 is ORed in;
        // otherwise flags is overwritten with -32512, which has both bits set, and every earlier
        // bit is discarded.
        if ((params.flags & FLAG_32768) != 0)
            params.flags |= BIT_256;
        else
            // 0xFFFF8100
            params.flags = -32512;

        params.encodeMode = 1;
        // The buffer holds 4 bytes plus 4 per element of colPtrs and cBlockStyleArr, so lengths 3
        // and 2 give 4 + 12 + 8 = 24 bytes.
        int allocatedBytes = 4 + 4 * colPtrs.length + 4 * cBlockStyleArr.length;
        int bufLength = allocatedBytes;
        params.bufferKind = 2;
        params.encodedBuffer = new byte[bufLength];
        return true;
    }

    boolean writeTileBytes(CodecContext codec, int totalTileCount,
            byte[] encodedData, int numBytes, OutputSink cioOutput)
            throws IOException
    {
        // Encoder-side twin of readTileBytes: a null codec, output or data, or a decoder context,
        // returns false.
        if (codec == null || cioOutput == null || encodedData == null)
            return false;

        if (codec.isDecoder)
            return false;

        return codec.encoder.writeTileBytes(codec.handle, totalTileCount,
                encodedData, numBytes, cioOutput, codec.events);
    }
}
