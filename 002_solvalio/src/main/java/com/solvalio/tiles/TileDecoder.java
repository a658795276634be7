/*
 * Holds static routines that build, run and tear down the per-tile structures of a wavelet codec.
 * createTile and initTileState make an empty tile body; buildTileBlocks or buildTileBlocksWide
 * then lay out its resolutions, bands, precincts and code blocks for one tile index.
 * decodeComponent and decodeStages each run a fixed chain of stages over tile.data.body, after
 * setting tile.curComp and tile.tileParams, which every later stage reads. truncateByRate,
 * selectLayerPasses and findLayerSlopes pick how many coding passes of each code block go into
 * each layer, carrying progress between layers in each block's truncIndex. readSamples and
 * writeSamples move samples between byte buffers and the component sample arrays, and
 * freeTileContents and release drop everything again.
 */
package com.solvalio.tiles;


/**
 * Has no fields; every routine works only on the Tile and buffers passed in, so the order in which
 * callers invoke them is what links them.
 */
public class TileDecoder
{
  /**
   * Makes a tile whose holder exists but whose body is still null, so initTileState must run
   * before any routine that reads tile.data.body.
   */
  static Tile createTile (boolean wide)
  {
    Tile	pTile = null;

    pTile = new Tile();

    // Stored as 1 or 0 rather than a boolean; freeTileContents tests it against 0 to choose
    // between freeWideBlocks and freeBlocks.
    pTile.wideBlocks = wide?1:0;

    pTile.data = new TileHolder();

    return (pTile);
  }


  /**
   * Gives every code block a fixed pass allocation without searching: each index from 0 up to
   * componentCount is handed to selectLayerPasses as its compno, with update set so truncIndex
   * advances.
   */
  static void resetRates (Tile tile)
  {
    int compno;

    for (compno = 0; compno < tile.tileParams.componentCount; compno++)
    {
      // Order matters: index 0 resets every block's truncIndex, and each later call starts where
      // the previous one stopped, so the calls must run in ascending order.
      selectLayerPasses (tile, compno, 1);
    }
  }


  /**
   * Chooses, for every code block of the tile, the passes that go into segment slot compno,
   * keeping only passes whose distortion gain per byte reaches rate. The result is in each block's
   * segment and in body.layerDistortion[compno]. With update 0 the choice is only a trial, which
   * findLayerSlopes relies on while searching; with update nonzero the block's truncIndex advances
   * to the chosen pass.
   */
  static void truncateByRate (Tile tile, int compno, double rate, int update)
  {
    TileBody	body;
    int		componentIndex;
    TileComponent	component;
    int		resno;
    Resolution	resolution;
    int		bandno;
    Band	band;
    int		precno;
    Precinct	precinct;
    int		cblkno;
    CodeBlock	block;
    Segment	segment;
    int		currentPass;
    int		passIndex;
    RdSlope	slope;
    int		deltaLength;
    double	deltaDistortion;


    body = tile.data.body;

    // Cleared first because the loop below only adds to it; a stale value would carry over from an
    // earlier trial with a different rate.
    body.layerDistortion[compno] = 0.0;

    for (componentIndex = 0; componentIndex < body.componentCount; 
    componentIndex++)
    {
      component = body.components[componentIndex];

      for (resno = 0; resno < component.resCount; resno++)
      {
        resolution = component.resolutions[resno];

        for (bandno = 0; bandno < resolution.bandCount; bandno++)
        {
          band = resolution.bands[bandno];

          for (precno = 0; precno < resolution.precinctsWide * 
          resolution.precinctsHigh; precno++)
          {
            precinct = band.precincts[precno];

            for (cblkno = 0; cblkno < precinct.blocksWide * 
            precinct.blocksHigh; cblkno++)
            {
              block = precinct.codeBlocks[cblkno];
              // The compno argument indexes the segment slot, so it must stay below the 100
              // segments allocCodeBlock creates.
              segment = block.segments[compno];

              // Index 0 starts over from the first pass; later indices continue from the
              // truncIndex committed by the previous call.
              if (compno == 0)
              {
                block.truncIndex = 0;
              }

              // currentPass marks the end of the passes accepted so far and only moves forward.
              currentPass = block.truncIndex;

              for (passIndex = block.truncIndex; passIndex < 
              block.slopeCount; passIndex++)
              {
                // Slope entries hold cumulative length and distortion up to and including each
                // pass, as the subtractions below show.
                slope = block.slopes[passIndex];

                if (currentPass == 0)
                {
                  deltaLength = slope.length;
                  deltaDistortion = slope.distortion;
                }
                else
                {
                  // The gain is measured from the last accepted pass, not from the pass just
                  // before, so a weak pass can be pulled in by a strong one after it. Example with
                  // rate 3 and cumulative (length, distortion) of (10,50), (25,80), (30,140): pass
                  // 0 gives 50/10 = 5, accepted; pass 1 gives 30/15 = 2, rejected; pass 2 gives
                  // 90/20 = 4.5 from pass 0, so currentPass becomes 3 and pass 1 is included.
                  deltaLength = slope.length - 
                  block.slopes[currentPass - 1].length;
                  deltaDistortion = slope.distortion - 
                  block.slopes[currentPass - 1].distortion;
                }

                // A pass that adds no bytes cannot be divided by its length; it is taken whenever
                // it changes distortion at all.
                if (deltaLength == 0)
                {
                  if (deltaDistortion != 0)
                  {
                    currentPass = passIndex + 1;
                  }
                }
                else
                {
                  if (deltaDistortion/deltaLength >= rate)
                  {
                    currentPass = passIndex + 1;
                  }
                }
              }

              // Zero when no pass from truncIndex onward met the threshold.
              segment.passCount = currentPass - block.truncIndex;

              if (segment.passCount == 0)
              {
                // Only the rate is cleared here; length, bytes and offset keep whatever an earlier
                // call stored.
                segment.rate = 0;
              }
              else
              {
                if (block.truncIndex == 0)
                {
                  // The first layer points straight at the block's buffer from dataOffset, with no
                  // copy.
                  segment.length = block.slopes[currentPass - 1].length;
                  segment.bytes = block.data;
                  segment.offset = block.dataOffset ;
                  segment.rate = block.slopes[currentPass - 1].distortion;
                }
                else
                {
                  // Later layers copy only the bytes between the previous truncation point and the
                  // new one. Example: cumulative lengths 40 then 70 give a 30-byte copy starting
                  // at dataOffset + 40.
                  segment.length = block.slopes[currentPass - 1].length -
                  block.slopes[block.truncIndex - 1].length;
                  segment.bytes = new byte [segment.length] ;
                  segment.offset = 0 ;
                  System.arraycopy (block.data, block.dataOffset + 
                  block.slopes[block.truncIndex - 1].length, segment.bytes, 0, 
                  segment.length);
                  segment.rate = block.slopes[currentPass - 1].distortion 
                  - block.slopes[block.truncIndex - 1].distortion;
                }

                // Sums the distortion gain of every block, which findLayerSlopes compares against
                // its target.
                body.layerDistortion[compno] += segment.rate;

                // Without this the next call would start from the same truncIndex again.
                if (update != 0)
                {
                  block.truncIndex = currentPass;
                }
              }
            }
          }
        }
      }
    }
  }


  /**
   * Assigns each code block a pass count for segment slot compno from the step table in the coding
   * parameters rather than from rate-distortion slopes. The allowed count is scaled by component
   * bit depth and reduced by the bit planes the block actually has. The first layer counts 3n - 2
   * passes for n, later layers 3n, and update commits the new truncIndex as in truncateByRate.
   */
  static void selectLayerPasses (Tile tile, int compno, int update)
  {
    // passes allowed per layer, resolution and band
    int		prevLayerPasses[][][] = new int[10][10][3];
    CodingParams	cparams;
    TileBody	body;
    TileParams	tileParams;
    int		componentIndex;
    TileComponent	component;
    int		resno;
    Resolution	resolution;
    int		bandno;
    Band	band;
    int		precno;
    Precinct	precinct;
    int		cblkno;
    CodeBlock	block;
    Segment	segment;
    int		nonzeroBits;
    int		layerPasses;
    int		previousPass;
    int		currentPass;


    cparams = tile.codingParams;
    body = tile.data.body;
    tileParams = tile.tileParams;

    // The table is rebuilt for every component because the bit-depth scale differs per component.
    for (componentIndex = 0; componentIndex < 
    body.componentCount; componentIndex++)
    {
      component = body.components[componentIndex];

      // Fills the table from a flat array laid out three entries per band; with resCount 5, resno
      // 1, bandno 2 and entry 0 read stepTable[15 + 6 + 0] = stepTable[21]. Both counts must stay
      // at or below 10 to fit the table.
      for (resno = 0; resno < tileParams.componentCount; resno++)
      {
        for (bandno = 0; bandno < component.resCount; bandno++)
        {
          for (layerPasses = 0; layerPasses < 3; layerPasses++)
          {
            // Scales by bitDepth / 16 and truncates; an entry of 12 for an 8-bit component becomes
            // 6.
            prevLayerPasses[resno][bandno][layerPasses] = 
              (int) ((float) cparams.rate.stepTable[resno*component.resCount*3 + 
                                                    bandno*3 + layerPasses] *  
                                                    (float) (tile.imageInfo.
                                                        components[componentIndex]
                                                                   .bitDepth / 16.0));
          }
        }
      }

      for (resno = 0; resno < component.resCount; resno++)
      {
        resolution = component.resolutions[resno];

        for (bandno = 0; bandno < resolution.bandCount; bandno++)
        {
          band = resolution.bands[bandno];

          for (precno = 0; precno < resolution.precinctsWide * 
          resolution.precinctsHigh; precno++)
          {
            precinct = band.precincts[precno];

            for (cblkno = 0; cblkno < precinct.blocksWide * 
            precinct.blocksHigh; cblkno++)
            {
              block = precinct.codeBlocks[cblkno];
              segment = block.segments[compno];

              // Bit planes that actually carry data in this block: bit depth minus the planes it
              // is missing.
              nonzeroBits = tile.imageInfo.components[componentIndex] .bitDepth - 
              block.missingBits;

              if (compno == 0)
              {
                // For index 0 the count is what the table allows beyond the block's nonzero
                // planes, or 0 when the block has at least that many. Example: allowance 6 and 4
                // nonzero planes give 2.
                if (nonzeroBits >= prevLayerPasses[compno][resno][bandno])
                {
                  layerPasses = 0;
                }
                else
                {
                  layerPasses = prevLayerPasses[compno][resno][bandno] -
                  nonzeroBits;
                }
              }
              else
              {
                // Later indices start from the difference between this entry and the previous one,
                // shrink it by the nonzero planes above the previous entry, and never go below 0.
                layerPasses = prevLayerPasses[compno][resno][bandno] - 
                prevLayerPasses[compno-1][resno][bandno];

                if (nonzeroBits >= prevLayerPasses[compno-1][resno][bandno])
                {
                  layerPasses -= nonzeroBits - prevLayerPasses[compno-1]
                                                               [resno][bandno];

                  if (layerPasses < 0)
                  {
                    layerPasses = 0;
                  }
                }
              }

              if (compno == 0)
              {
                block.truncIndex = 0;
              }

              // Both start at the committed position; previousPass is not read again afterwards.
              previousPass = currentPass = block.truncIndex;

              if (block.truncIndex == 0)
              {
                if (layerPasses != 0)
                {
                  // The first layer with n > 0 takes 3n - 2 passes, so n = 2 gives 4 passes and n
                  // = 1 gives 1.
                  currentPass = 3*layerPasses - 2 + block.truncIndex;
                }
              }
              else
              {
                // Continues from truncIndex with three passes per count; after 4 passes, n = 1
                // ends at pass 7 and passCount is 3.
                currentPass = 3*layerPasses + block.truncIndex;
              }

              segment.passCount = currentPass - block.truncIndex;

              if (segment.passCount == 0)
              {
                // A block with no new passes keeps its old segment fields and truncIndex
                // unchanged.
                continue;
              }

              if (block.truncIndex == 0)
              {
                // As in truncateByRate, the first layer shares the block buffer and later layers
                // copy the byte range between truncation points.
                segment.length = block.slopes[currentPass - 1].length;
                segment.bytes = block.data;
                segment.offset = block.dataOffset ;
              }
              else
              {
                segment.length = block.slopes[currentPass - 1].length -
                block.slopes[block.truncIndex - 1].length;
                segment.bytes = new byte [segment.length] ;
                segment.offset = 0 ;
                System.arraycopy (block.data, block.dataOffset + 
                block.slopes[block.truncIndex - 1].length, segment.bytes, 0, 
                segment.length);
              }

              // Only committed when update is nonzero, so resetRates sees each call build on the
              // last.
              if (update != 0)
              {
                block.truncIndex = currentPass;
              }
            }
          }
        }
      }
    }
  }


  /**
   * Searches, for each index up to tileParams.componentCount, for the slope threshold handed to
   * truncateByRate that meets that index's byte or distortion target. Global slope bounds and a
   * peak error come first from every block. Each index then runs 128 bisection steps,
   * trial-truncating and checking packet fit, accumulated distortion or both, and commits the
   * chosen threshold before moving on. pos is passed through to EntropyDecoder.encodePackets.
   */
  static boolean findLayerSlopes (Tile tile, byte src [], 
                                  int srcLen, int pos [], int layerLimit)
  {
    // Holds the running distortion total after each committed index; only entries below 100 exist.
    double precincts [] = new double [ 100 ] ;
    double allocate = 1.0 ; 
    double maxSquaredError = 0.0 ;
    double targetSlope ;
    CodingParams cparams = tile.codingParams ;
    TileBody body = tile.data.body ;
    TileParams tileParams = tile.tileParams ;
    // Start inverted so the first real slope replaces both; if no pass has a nonzero length they
    // stay at Double.MAX_VALUE and 0.
    double	lowerBound = Double.MAX_VALUE;
    double	upperBound = 0;
    int		componentIndex;
    TileComponent component;
    int		resno;
    Resolution	resolution;
    int		bandno;
    Band	band;
    int		precno;
    Precinct	precinct;
    int		cblkno;
    CodeBlock	block;
    int		layerPass;
    RdSlope	slope;
    int		deltaLength;
    double	deltaDistortion;
    int		passLimit;
    double	minSlope;
    double	maxSlope;
    int		passno;
    double	smSlope;
    int		slopeFound;
    EntropyDecoder entropyDecoder ;
    double	rateLimit;

    // Both totals count samples, block width times height, not coded bytes.
    body.byteCount = 0;

    for (componentIndex = 0; componentIndex < body.componentCount; componentIndex++)
    {
      component = body.components[componentIndex];
      component.byteTally = 0;

      for (resno = 0; resno < component.resCount; resno++)
      {
        resolution = component.resolutions[resno];

        for (bandno = 0; bandno < resolution.bandCount; bandno++)
        {
          band = resolution.bands[bandno];

          for (precno = 0; precno < resolution.precinctsWide * resolution.precinctsHigh; precno++)
          {
            precinct = band.precincts [ precno ] ;

            for (cblkno = 0; cblkno < precinct.blocksWide * precinct.blocksHigh; cblkno++)
            {
              block = precinct.codeBlocks [ cblkno ] ;

              for (layerPass = 0; layerPass < block.slopeCount; layerPass++)
              {
                slope = block.slopes[layerPass];

                // Per-pass slope uses the previous pass, unlike truncateByRate, which measures
                // from the last accepted pass.
                if (layerPass == 0)
                {
                  deltaLength = slope.length;
                  deltaDistortion = slope.distortion;
                }
                else
                {
                  deltaLength = slope.length - block.slopes[layerPass-1].length;
                  deltaDistortion = slope.distortion - block.slopes[layerPass-1].distortion;
                }

                // Passes that add no bytes are left out of the bounds to avoid dividing by zero.
                if (deltaLength != 0)
                {
                  double slopePerLayer = deltaDistortion / (double) deltaLength ;
                  if (slopePerLayer < lowerBound)
                  {
                    lowerBound = slopePerLayer ;
                  }
                  if (slopePerLayer > upperBound)
                  {
                    upperBound = slopePerLayer ;
                  }
                }
              }

              body.byteCount += (block.x1 - block.x0) * (block.y1 - block.y0);
              component.byteTally += (block.x1 - block.x0) * (block.y1 - block.y0);
            }
          }
        }
      }

      // Peak squared error of the component times its sample count; an 8-bit component with 1000
      // samples adds 255 * 255 * 1000 = 65,025,000.
      maxSquaredError += ((1 << tile.imageInfo.components[componentIndex].bitDepth) - 1.0) *
                    ((1 << tile.imageInfo.components[componentIndex].bitDepth) - 1.0) *
                    component.byteTally;
    }

    // Each search restarts from the same global bounds.
    for (componentIndex = 0; componentIndex < tileParams.componentCount; componentIndex++)
    {
      minSlope = lowerBound;
      maxSlope = upperBound;
      passno = 0;

      // A nonzero rate limit is rounded up and capped by layerLimit; 2.3 with layerLimit 5 gives
      // 3, and 0 leaves layerLimit.
      passLimit = tileParams.rateLimit [ componentIndex ] != 0 ? 
                  Math.min ((int) Math.ceil (tileParams.rateLimit [ componentIndex ]), layerLimit) : layerLimit ;

      smSlope = targetSlope = 0.0;
      // Target distortion from the decibel value: with a peak error of 65,025,000 and targetDb 30,
      // the divisor is 1000, so rateLimit is body.maxDistortion minus 65,025.
      rateLimit = body.maxDistortion - allocate * maxSquaredError /
                  Math.pow (10.0, tileParams.targetDb [ componentIndex ] / 10.0F);

      // The search runs only when the enabled mode has a positive target for this index; otherwise
      // the smallest slope seen is used directly.
      if (((cparams.rate.rateControl == 1) && (tileParams.rateLimit [ componentIndex ] > 0.0F)) ||
          ((cparams.rate.distortionSearch == 1) && (tileParams.targetDb [ componentIndex ] > 0.0F)))
      {
        entropyDecoder = new EntropyDecoder (tile.imageInfo, cparams);
        double rate = 0;

        // bisection over the rate-distortion slope threshold
        while (passno < 128)
        {
          // Midpoint of the current bounds. A larger threshold admits fewer passes, so raising
          // minSlope shrinks the data and lowering maxSlope grows it. The loop always runs all 128
          // steps.
          rate = (minSlope + maxSlope) / 2.0;
          // Trial only: update 0 leaves truncIndex as committed by earlier indices.
          truncateByRate (tile, componentIndex, rate, 0);

          // With a restricted profile, distortion search must also pass a packet fit check, so
          // both conditions steer the bounds.
          if ((cparams.rate.distortionSearch != 0) && ProfileCheck.isRestricted (cparams.profile))
          {
            if ( entropyDecoder.encodePackets (tile.curComp, body, componentIndex + 1, 
                                                     src, srcLen, pos, passLimit, tile.stage, 
                                                     tile.precision, tile.flags, 0) == false )
            {
              // Did not fit within passLimit, so the threshold rises.
              minSlope = rate;
            }
            else
            {
              // Running total: this index's layerDistortion plus what earlier indices committed.
              smSlope = componentIndex == 0 ? body.layerDistortion[0] : precincts[componentIndex - 1] + 
                                                      body.layerDistortion[componentIndex];

              // Still short of the target, so the threshold drops to admit more passes, and this
              // rate is remembered as usable.
              if (smSlope < rateLimit)
              {
                maxSlope = rate;
                targetSlope = rate;
              }
              else
              {
                minSlope = rate;
              }
            }
          }
          else if (cparams.rate.distortionSearch != 0)
          {
            // Distortion search alone: only the accumulated total decides the direction.
            smSlope = componentIndex == 0 ? body.layerDistortion[0] :
                  precincts[componentIndex-1] + body.layerDistortion[componentIndex];

            if (smSlope < rateLimit)
            {
              maxSlope = rate;
              targetSlope = rate;
            }
            else
            {
              minSlope = rate;
            }
          }
          else if ( entropyDecoder.encodePackets ( tile.curComp, body, componentIndex+1, 
                                                         src, srcLen, pos, passLimit, tile.stage, 
                                                         tile.precision, tile.flags, 0 ) == false )
          {
            // Rate control alone: a failed fit raises the threshold, and a successful one lowers
            // it and records the rate.
            minSlope = rate;
          }
          else
          {
            maxSlope = rate;
            targetSlope = rate;
          }

          passno++;
        }

        slopeFound = 1;
        // No step succeeded, so the last midpoint tried is used.
        if (targetSlope == 0.0)
        {
          targetSlope = rate;
        }
      }
      else
      {
        slopeFound = 1;
        // Without a search the smallest slope keeps nearly every pass whose per-pass slope is at
        // least that value.
        targetSlope = lowerBound;
      }

      if (slopeFound == 0) 
        return false ;

      // Commits the choice so the next index continues from these truncation points.
      truncateByRate (tile, componentIndex, targetSlope, 1);

      // Stores the running total the next index adds to.
      precincts[componentIndex] = componentIndex == 0 ? body.layerDistortion[0] :
        precincts [componentIndex - 1] + body.layerDistortion[componentIndex];
    }

    return (true);
  }


  /**
   * Prepares an empty body with one component per image component; tile.data must already exist,
   * as createTile leaves it. Always returns true.
   */
  public static boolean initTileState (Tile tile, ImageInfo imgInfo, 
                                CodingParams codingParams)
  {
    tile.imageInfo = imgInfo;

    tile.codingParams = codingParams;

    tile.data.body = new TileBody();
    // Components are created empty; buildTileBlocks later fills their bounds, resolutions and
    // sample arrays.
    tile.data.body.components = new TileComponent[imgInfo.numComponents];

    for (int i = 0; i < imgInfo.numComponents; i++)
      tile.data.body.components [i] = new TileComponent();
    tile.data.body.componentCount = imgInfo.numComponents;

    // Kept on the tile because the packet routines are passed tile.precision.
    tile.precision = codingParams.rate.tilePrecision;

    return true;
  }


  /**
   * Accepts null and does nothing then.
   */
  public static void release (Tile tile)
  {
    if (tile != null)
    {
      // Frees the body and its structures before the holder is dropped; freeTileContents reads
      // tile.data, so this order is needed.
      freeTileContents (tile);

      if (tile.data != null)
      {
        tile.data = null;
      }
    }
  }


  /**
   * Lays out the tile at index tileno: its image bounds, then per component its subsampled bounds,
   * resolutions, bands, precincts and code blocks, each clipped to its parent. Existing arrays are
   * reused through ArrayResizer, and code blocks get buffers only on first use. Returns false when
   * a resolution count is zero or exceeds the coding parameters, or when a block cannot be set up.
   */
  static boolean buildTileBlocks (Tile tile, int tileno)
  {
    CodingParams cparams = tile.codingParams;
    ComponentParams tcp0 = cparams.tileParamsList[tileno] .compParams[0];
    TileParams	tcp = cparams.tileParamsList[tileno];
    TileBody body;
    int		compno;
    TileComponent tilec;
    ComponentInfo compinfo;
    Resolution	resolution;
    ComponentParams tccp;
    Band	band;
    Precinct	prc;
    QuantStep	qmfbid;
    CodeBlock	cblk;
    int		tilex;
    int		tiley;
    int		resno;
    int		x;
    int		y;
    int		precinctXLog;
    int		precinctYLog;
    int		levelno;
    int		index;
    int		stepSizeIndex;
    int		bandIndex;
    int		bandStartX;
    int		bandStartY;
    int		bandXLog;
    int		bandYLog;
    int		blockXLog;
    int		blockYLog;
    int		orientation;
    int		orientationY;
    int		precno;
    int		precinctX;
    int		precinctY;
    int		precinctX2;
    int		precinctY2;
    int		blockStartX;
    int		blockStartY;
    int		blockEndX;
    int		blockEndY;
    int		precinctCount;
    int		blockCount;
    int		blockno;
    int		blockX;
    int		blockY;
    int		blockX2;
    int		blockY2;

    body = tile.data.body;
    // Tiles are numbered row by row; with tilesAcross 4, tile 6 is column 2, row 1.
    tilex = tileno % cparams.tilesAcross;
    tiley = tileno / cparams.tilesAcross;

    // Grid cell clipped to the image; with origin 0 and width 256, column 2 spans 512 to 768, and
    // an image right edge of 700 cuts x1 to 700.
    body.x0 = Math.max (cparams.tileOriginX + tilex * cparams.tileWidth, 
    tile.imageInfo.x0);
    body.y0 = Math.max (cparams.tileOriginY + tiley * cparams.tileHeight, 
    tile.imageInfo.y0);
    body.x1 = Math.min (cparams.tileOriginX + (tilex+1) * cparams.tileWidth, 
    tile.imageInfo.x1);
    body.y1 = Math.min (cparams.tileOriginY + (tiley+1) * cparams.tileHeight, 
    tile.imageInfo.y1);

    // Only the first component's count is checked here; every component is checked against its own
    // table lengths below.
    if (tcp0.resolutions == 0)
    {
      System.err.println ("tiles require at least one resolution\n");
      return (false);
    }

    for (compno = 0; compno < body.componentCount; compno++)
    {
      tccp = tcp.compParams[compno];
      tilec = body.components[compno];
      compinfo = tile.imageInfo.components[compno];

      // Component bounds are the tile bounds divided by the subsampling factors, rounded up.
      int compX0 = IndexMath.ceilDiv (body.x0, compinfo.dx);
      int compY0 = IndexMath.ceilDiv (body.y0, compinfo.dy);
      int compX1 = IndexMath.ceilDiv (body.x1, compinfo.dx);
      int compY1 = IndexMath.ceilDiv (body.y1, compinfo.dy);


      tilec.x0 = compX0;
      tilec.y0 = compY0;
      tilec.x1 = compX1;
      tilec.y1 = compY1;
      tilec.resCount = tccp.resolutions;

      // First resolution kept after discarding levels, counting from 1; 5 resolutions with 2
      // discarded gives 3, and discarding as many or more gives 1.
      tilec.resolutionStart = tccp.resolutions <= 
      cparams.resolutionInfo.discardLevels ? 1 : 
        tccp.resolutions - 
        cparams.resolutionInfo.discardLevels;

      // Each resolution needs its own partition exponents, and the step table needs one entry for
      // the lowest resolution plus three for each other; 5 resolutions need 13.
      if (tccp.resolutions > tccp.xcbLog.length
          || tccp.resolutions > tccp.ycbLog.length
          || 3 * tccp.resolutions - 2 > tccp.quantSteps.length)
      {
        System.err.println ("number of resolutions exceeds the coding parameters\n");
        return (false);
      }

      // Sample array sized to the full component area, used as the row stride by the sample
      // routines.
      tilec.samples = ArrayResizer.ensureInts (tilec.samples, ((tilec.x1 - 
      tilec.x0) * (tilec.y1 - tilec.y0)));

      tilec.resolutions = 
        ArrayResizer.ensureResolutions (tilec.resolutions, tilec.resCount);

      // levelno counts down as resno rises, so resolution 0 is the coarsest, divided by 2 to the
      // power resCount - 1.
      levelno = tilec.resCount - 1;

      stepSizeIndex = 0;

      for (resno = 0; resno < tilec.resCount; resno++)
      {
        resolution = tilec.resolutions[resno];

        // Rounded-up division by a power of two; tile edges 100 and 700 at levelno 4 give 7 and
        // 44.
        resolution.x0 = IndexMath.ceilDivPow2 (tilec.x0, levelno);
        resolution.y0 = IndexMath.ceilDivPow2 (tilec.y0, levelno);
        resolution.x1 = IndexMath.ceilDivPow2 (tilec.x1, levelno);
        resolution.y1 = IndexMath.ceilDivPow2 (tilec.y1, levelno);

        precinctXLog = tccp.xcbLog [resno];
        precinctYLog = tccp.ycbLog [resno];

        // Partition grid aligned to multiples of 2^precinctXLog below the resolution's start.
        x = IndexMath.floorDivPow2 (resolution.x0, precinctXLog) << precinctXLog ;
        y = IndexMath.floorDivPow2 (resolution.y0, precinctYLog) << precinctYLog ;
        // Counts grid cells from the aligned start to the rounded-up end; an extent of 0 to 44
        // with exponent 5 gives 64 / 32 = 2. An empty resolution gets 0.
        resolution.precinctsWide = (resolution.x0 == resolution.x1) ? 
          0 :
            ((IndexMath.ceilDivPow2 (resolution.x1, precinctXLog) << 
            precinctXLog) - x) >> precinctXLog;
        resolution.precinctsHigh = (resolution.y0 == resolution.y1) ? 
          0 : 
            ((IndexMath.ceilDivPow2 (resolution.y1, precinctYLog) << 
            precinctYLog) - y) >> precinctYLog;

        precinctCount = resolution.precinctsWide * 
        resolution.precinctsHigh;

        // The coarsest resolution has a single band at full partition size.
        if (resno == 0)
        {
          bandStartX = x;
          bandStartY = y;
          bandXLog = precinctXLog;
          bandYLog = precinctYLog;
          resolution.bandCount = 1;
        }
        else
        {
          // Other resolutions split into three bands at half resolution, so partition start and
          // size are halved.
          bandStartX = IndexMath.ceilDivPow2 (x, 1);
          bandStartY = IndexMath.ceilDivPow2 (y, 1);
          bandXLog = precinctXLog - 1;
          bandYLog = precinctYLog - 1;
          resolution.bandCount = 3;
        }

        // Code block exponents never exceed the partition size nor xcbMax and ycbMax.
        blockXLog = Math.min (tccp.xcbMax, bandXLog);
        blockYLog = Math.min (tccp.ycbMax, bandYLog);

        for (bandIndex = 0; bandIndex < resolution.bandCount; 
        bandIndex++)
        {
          band = resolution.bands[bandIndex];

          if (resno == 0)
          {
            // The single band of resolution 0 covers the same area as the resolution.
            band.orientation = 0;
            band.x0 = IndexMath.ceilDivPow2 (tilec.x0, levelno);
            band.y0 = IndexMath.ceilDivPow2 (tilec.y0, levelno);
            band.x1 = IndexMath.ceilDivPow2 (tilec.x1, levelno);
            band.y1 = IndexMath.ceilDivPow2 (tilec.y1, levelno);
          }
          else
          {
            band.orientation = bandIndex + 1;

            // Orientation 1 shifts in x, 2 in y, 3 in both, through its low and high bit.
            orientation = band.orientation & 1 ;
            orientationY = band.orientation >> 1 ;
            // Band edge = ceil((tile edge - 2^levelno * shift) / 2^(levelno + 1)); with x0 100, x1
            // 700, levelno 3 and orientation 1 this gives ceil(92 / 16) = 6 and ceil(692 / 16) =
            // 44.
            band.x0 = IndexMath.ceilDivPow2 (tilec.x0 - (1 << 
            levelno) * orientation, 
            levelno + 1);
            band.y0 = IndexMath.ceilDivPow2 (tilec.y0 - (1 << 
            levelno) * orientationY, levelno + 1);

            band.x1 = IndexMath.ceilDivPow2 (tilec.x1 - (1 << 
            levelno) * orientation, 
            levelno + 1);

            band.y1 = IndexMath.ceilDivPow2 (tilec.y1 - (1 << 
            levelno) * orientationY, levelno + 1);
          }

          // The gain depends on orientation and on whether the component uses transform type 0.
          int gain ; 
          if (tccp.transformType == 0)
            {
              gain = ReversibleStage.gain (band.orientation);
            }
          else
            {
              gain = IrreversibleStage.gain (band.orientation);
            }

          // Step entries are taken in band order across resolutions, matching the 3 * resolutions
          // - 2 check.
          qmfbid = tccp.quantSteps [stepSizeIndex] ;
          index = compinfo.bitDepth + gain ;

          // Step = (1 + mantissa / 2048) * 2^(bitDepth + gain - exponent); mantissa 0, exponent 8,
          // 8-bit depth and gain 0 give 1.0.
          band.stepSize =  ( float ) 
                  ( ( 1.0 + ( qmfbid.mantissa / 2048.0 ) ) * 
                             Math.pow (2.0, index - (qmfbid.exponent ) ) ) * 1.0F;

          // Bit-plane count from the exponent plus guard bits minus one.
          band.bitPlanes = qmfbid.exponent + tccp.guardBits - 1 ;

          band.precincts = ArrayResizer.ensurePrecincts (band.precincts, precinctCount);

          for (precno = 0; precno < precinctCount; precno++)
          {
            prc = band.precincts[precno];

            // Precincts are numbered row by row across precinctsWide; the division only runs when
            // precinctCount is positive, so precinctsWide is nonzero there.
            precinctX = bandStartX + (precno % 
                resolution.precinctsWide) * (1 << bandXLog);
            precinctY = bandStartY + (precno / 
                resolution.precinctsWide) * (1 << bandYLog);

            precinctX2 = precinctX + (1 << bandXLog);
            precinctY2 = precinctY + (1 << bandYLog);

            // Grid cell clipped to the band, so edge precincts can be smaller than the nominal
            // size.
            prc.x0 = Math.max (precinctX, band.x0);
            prc.y0 = Math.max (precinctY, band.y0);
            prc.x1 = Math.min (precinctX2, band.x1);
            prc.y1 = Math.min (precinctY2, band.y1);

            // Code block grid aligned to block-size multiples around the clipped precinct, counted
            // the same way as precincts.
            blockStartX = IndexMath.floorDivPow2 (prc.x0, blockXLog)
            << blockXLog;
            blockStartY = IndexMath.floorDivPow2 (prc.y0, blockYLog)
            << blockYLog;
            blockEndX = IndexMath.ceilDivPow2 (prc.x1, blockXLog)
            << blockXLog;
            blockEndY = IndexMath.ceilDivPow2 (prc.y1, blockYLog)
            << blockYLog;

            prc.blocksWide = (blockEndX - blockStartX) 
            >> blockXLog;
            prc.blocksHigh = (blockEndY - blockStartY) 
            >> blockYLog;

            blockCount = prc.blocksWide * prc.blocksHigh;

            prc.codeBlocks = 
              ArrayResizer.ensureCodeBlocks (prc.codeBlocks, blockCount);

            // Both tag grids are sized to the block grid, created on first use and reinitialised
            // when reused.
            if (prc.inclusionTags == null)
            {
              prc.inclusionTags = ArrayGrid.create (
                  prc.blocksWide, prc.blocksHigh);
            }
            else
            {
              prc.inclusionTags = ArrayGrid.reinit (
                  prc.inclusionTags, prc.blocksWide, prc.blocksHigh);
            }

            if (prc.zeroBitPlanes == null)
            {
              prc.zeroBitPlanes = ArrayGrid.create (
                  prc.blocksWide, prc.blocksHigh);
            }
            else
            {
              prc.zeroBitPlanes = ArrayGrid.reinit (
                  prc.zeroBitPlanes, prc.blocksWide, prc.blocksHigh);
            }

            for (blockno = 0; blockno < blockCount; blockno++)
            {
              cblk = prc.codeBlocks[blockno];

              // Same row-by-row numbering as precincts, each block clipped to its precinct.
              blockX = blockStartX + (blockno % 
                  prc.blocksWide) * (1 << blockXLog);
              blockY = blockStartY + (blockno / 
                  prc.blocksWide) * (1 << blockYLog);

              blockX2 = blockX + (1 << blockXLog);
              blockY2 = blockY + (1 << blockYLog);

              cblk.x0 = Math.max (blockX, prc.x0);
              cblk.y0 = Math.max (blockY, prc.y0);
              cblk.x1 = Math.min (blockX2, prc.x1);
              cblk.y1 = Math.min (blockY2, prc.y1);

              // Stops at the first block that cannot be set up, leaving earlier blocks built.
              if (allocCodeBlock (cblk) == false)
              {
                return (false);
              }
            }
          }

          stepSizeIndex++;
        }

        // Next resolution is one level finer.
        levelno--;
      }
    }

    return (true);
  }


  /**
   * Same layout as buildTileBlocks, but it fills each precinct's wideBlocks through
   * allocCodeBlockWide and halves every band step size. Here the resolution array is resized
   * before the count check runs.
   */
  static boolean buildTileBlocksWide (Tile tile, int tileno)
  {
    CodingParams cparams = tile.codingParams;
    ComponentParams tcp0 = cparams.tileParamsList[tileno] .compParams[0];
    TileParams	tcp = cparams.tileParamsList[tileno];
    TileBody body;
    int		compno;
    TileComponent tilec;
    ComponentInfo compinfo;
    Resolution	resolution;
    ComponentParams tccp;
    Band	band;
    Precinct	prc;
    QuantStep	qmfbid;
    WideCodeBlock cblk;
    int		tilex;
    int		tiley;
    int		resno;
    int		x;
    int		y;
    int		precinctXLog;
    int		precinctYLog;
    int		levelno;
    int		index;
    int		stepSizeIndex;
    int		bandIndex;
    int		bandStartX;
    int		bandStartY;
    int		bandXLog;
    int		bandYLog;
    int		blockXLog;
    int		blockYLog;
    int		orientation;
    int		orientationY;
    int		precno;
    int		precinctX;
    int		precinctY;
    int		precinctX2;
    int		precinctY2;
    int		blockStartX;
    int		blockStartY;
    int		blockEndX;
    int		blockEndY;
    int		precinctCount;
    int		blockCount;
    int		blockno;
    int		blockX;
    int		blockY;
    int		blockX2;
    int		blockY2;

    body = tile.data.body;
    tilex = tileno % cparams.tilesAcross;
    tiley = tileno / cparams.tilesAcross;

    body.x0 = Math.max (cparams.tileOriginX + tilex * cparams.tileWidth, 
    tile.imageInfo.x0);
    body.y0 = Math.max (cparams.tileOriginY + tiley * cparams.tileHeight, 
    tile.imageInfo.y0);
    body.x1 = Math.min (cparams.tileOriginX + (tilex+1) * cparams.tileWidth, 
    tile.imageInfo.x1);
    body.y1 = Math.min (cparams.tileOriginY + (tiley+1) * cparams.tileHeight, 
    tile.imageInfo.y1);

    if (tcp0.resolutions == 0)
    {
      System.err.println ("tiles require at least one resolution\n");
      return (false);
    }

    for (compno = 0; compno < body.componentCount; compno++)
    {
      tccp = tcp.compParams[compno];
      tilec = body.components[compno];
      compinfo = tile.imageInfo.components[compno];

      int compX0 = IndexMath.ceilDiv (body.x0, compinfo.dx);
      int compY0 = IndexMath.ceilDiv (body.y0, compinfo.dy);
      int compX1 = IndexMath.ceilDiv (body.x1, compinfo.dx);
      int compY1 = IndexMath.ceilDiv (body.y1, compinfo.dy);


      tilec.x0 = compX0;
      tilec.y0 = compY0;
      tilec.x1 = compX1;
      tilec.y1 = compY1;
      tilec.resCount = tccp.resolutions;

      tilec.resolutionStart = tccp.resolutions <= 
      cparams.resolutionInfo.discardLevels ? 1 : 
        tccp.resolutions - 
        cparams.resolutionInfo.discardLevels;

      tilec.resolutions = 
        ArrayResizer.ensureResolutions (tilec.resolutions, tilec.resCount);

      if (tccp.resolutions > tccp.xcbLog.length
          || tccp.resolutions > tccp.ycbLog.length
          || 3 * tccp.resolutions - 2 > tccp.quantSteps.length)
      {
        System.err.println ("number of resolutions exceeds the coding parameters\n");
        return (false);
      }

      tilec.samples = ArrayResizer.ensureInts (tilec.samples, 
          ((tilec.x1 - tilec.x0) * (tilec.y1 - tilec.y0)));

      stepSizeIndex = 0;
      levelno = tilec.resCount - 1;

      for (resno = 0; resno < tilec.resCount; resno++)
      {
        resolution = tilec.resolutions[resno];

        resolution.x0 = IndexMath.ceilDivPow2 (tilec.x0, levelno);
        resolution.y0 = IndexMath.ceilDivPow2 (tilec.y0, levelno);
        resolution.x1 = IndexMath.ceilDivPow2 (tilec.x1, levelno);
        resolution.y1 = IndexMath.ceilDivPow2 (tilec.y1, levelno);

        precinctXLog = tccp.xcbLog [resno];
        precinctYLog = tccp.ycbLog [resno];

        x = IndexMath.floorDivPow2 (resolution.x0, precinctXLog) << precinctXLog ;
        y = IndexMath.floorDivPow2 (resolution.y0, precinctYLog) << precinctYLog ;
        resolution.precinctsWide = (resolution.x0 == resolution.x1) ? 
          0 : 
            ((IndexMath.ceilDivPow2 (resolution.x1, precinctXLog) << 
            precinctXLog) - x) >> precinctXLog;
        resolution.precinctsHigh = (resolution.y0 == resolution.y1) ? 
          0 : 
            ((IndexMath.ceilDivPow2 (resolution.y1, precinctYLog) << 
            precinctYLog) - y) >> precinctYLog;

        precinctCount = resolution.precinctsWide * 
        resolution.precinctsHigh;

        if (resno == 0)
        {
          bandStartX = x;
          bandStartY = y;
          bandXLog = precinctXLog;
          bandYLog = precinctYLog;
          resolution.bandCount = 1;
        }
        else
        {
          bandStartX = IndexMath.ceilDivPow2 (x, 1);
          bandStartY = IndexMath.ceilDivPow2 (y, 1);
          bandXLog = (precinctXLog - 1);
          bandYLog = (precinctYLog - 1);
          resolution.bandCount = 3;
        }

        blockXLog = Math.min (tccp.xcbMax, bandXLog);
        blockYLog = Math.min (tccp.ycbMax, bandYLog);

        for (bandIndex = 0; bandIndex < resolution.bandCount; 
        bandIndex++)
        {
          band = resolution.bands[bandIndex];

          if (resno == 0)
          {
            band.orientation = 0;
            band.x0 = IndexMath.ceilDivPow2 (tilec.x0, levelno);
            band.y0 = IndexMath.ceilDivPow2 (tilec.y0, levelno);
            band.x1 = IndexMath.ceilDivPow2 (tilec.x1, levelno);
            band.y1 = IndexMath.ceilDivPow2 (tilec.y1, levelno);
          }
          else
          {
            band.orientation = bandIndex + 1;

            orientation = band.orientation & 1 ;
            orientationY = band.orientation >> 1 ;
            band.x0 = IndexMath.ceilDivPow2 (tilec.x0 - (1 << 
            levelno) * orientation, 
            levelno + 1);
            band.y0 = IndexMath.ceilDivPow2 (tilec.y0 - (1 << 
            levelno) * orientationY, levelno + 1);

            band.x1 = IndexMath.ceilDivPow2 (tilec.x1 - (1 << 
            levelno) * orientation, 
            levelno + 1);

            band.y1 = IndexMath.ceilDivPow2 (tilec.y1 - (1 << 
            levelno) * orientationY, levelno + 1);
          }

          int gain ; 
          if (tccp.transformType == 0)
            {
              gain = ReversibleStage.gain (band.orientation);
            }
          else
            {
              gain = IrreversibleStage.gain (band.orientation);
            }

          qmfbid = tccp.quantSteps [stepSizeIndex];
          index = compinfo.bitDepth + gain ;

          // Same step formula as buildTileBlocks, multiplied by 0.5; the earlier example gives
          // 0.5.
          band.stepSize =  ( float ) ( ( 1.0 + ( qmfbid.mantissa / 2048.0 ) ) * 
                  Math.pow (2.0, index - ( qmfbid.exponent ) ) ) * 0.5F;

          band.bitPlanes = qmfbid.exponent + tccp.guardBits - 1 ;

          band.precincts = ArrayResizer.ensurePrecincts (band.precincts, precinctCount);

          for (precno = 0; precno < precinctCount; precno++)
          {
            prc = band.precincts[precno];

            precinctX = bandStartX + (precno % 
                resolution.precinctsWide) * (1 << bandXLog);
            precinctY = bandStartY + (precno / 
                resolution.precinctsWide) * (1 << bandYLog);

            precinctX2 = precinctX + (1 << bandXLog);
            precinctY2 = precinctY + (1 << bandYLog);

            prc.x0 = Math.max (precinctX, band.x0);
            prc.y0 = Math.max (precinctY, band.y0);
            prc.x1 = Math.min (precinctX2, band.x1);
            prc.y1 = Math.min (precinctY2, band.y1);

            blockStartX = IndexMath.floorDivPow2 (prc.x0, blockXLog)
            << blockXLog;

            blockStartY = IndexMath.floorDivPow2 (prc.y0, blockYLog)
            << blockYLog;

            blockEndX = IndexMath.ceilDivPow2 (prc.x1, blockXLog)
            << blockXLog;

            blockEndY = IndexMath.ceilDivPow2 (prc.y1, blockYLog)
            << blockYLog;

            prc.blocksWide = (blockEndX - blockStartX) 
            >> blockXLog;

            prc.blocksHigh = (blockEndY - blockStartY) 
            >> blockYLog;

            blockCount = prc.blocksWide * prc.blocksHigh;

            // Wide blocks live in their own array, so freeTileContents must see tile.wideBlocks
            // set to pick freeWideBlocks.
            prc.wideBlocks = 
              ArrayResizer.ensureWideCodeBlocks (prc.wideBlocks, blockCount);

            if (prc.inclusionTags == null)
            {
              prc.inclusionTags = ArrayGrid.create (
                  prc.blocksWide, prc.blocksHigh);
            }
            else
            {
              prc.inclusionTags = ArrayGrid.reinit (
                  prc.inclusionTags, prc.blocksWide, prc.blocksHigh);
            }

            if (prc.zeroBitPlanes == null)
            {
              prc.zeroBitPlanes = ArrayGrid.create (
                  prc.blocksWide, prc.blocksHigh);
            }
            else
            {
              prc.zeroBitPlanes = ArrayGrid.reinit (
                  prc.zeroBitPlanes, prc.blocksWide, prc.blocksHigh);
            }

            for (blockno = 0; blockno < blockCount; blockno++)
            {
              cblk = prc.wideBlocks[blockno];

              blockX = blockStartX + (blockno % 
                  prc.blocksWide) * (1 << blockXLog);

              blockY = blockStartY + (blockno / 
                  prc.blocksWide) * (1 << blockYLog);

              blockX2 = blockX + (1 << blockXLog);
              blockY2 = blockY + (1 << blockYLog);

              cblk.x0 = Math.max (blockX, prc.x0);
              cblk.y0 = Math.max (blockY, prc.y0);
              cblk.x1 = Math.min (blockX2, prc.x1);
              cblk.y1 = Math.min (blockY2, prc.y1);

              // Stops at the first block that cannot be set up.
              if (allocCodeBlockWide (cblk) == false)
              {
                return (false);
              }
            }
          }

          stepSizeIndex++;
        }

        levelno--;
      }
    }

    return (true);
  }


  /**
   * Gives a code block its buffers once; a block that already has data keeps them, so rebuilding a
   * tile reuses them. Always returns true.
   */
  static boolean allocCodeBlock (CodeBlock codeBlock)
  {
    if (codeBlock.data == null)
    {
      codeBlock.data = new byte [16384] ;


      // The first byte is set to 0 and real data starts at dataOffset 1; every segment offset and
      // copy adds dataOffset.
      codeBlock.data [ 0 ] = 0 ;
      codeBlock.dataOffset = 1 ;

      // 100 segments and 100 slopes cap the layer indices and pass slopes a block can hold.
      codeBlock.segments = new Segment [ 100 ] ;
      for ( int i = 0 ; i < 100 ; i ++ )
      {
        codeBlock.segments [ i ] = new Segment () ;
      }

      codeBlock.slopes = new RdSlope [ 100 ] ;
      for ( int i = 0 ; i < 100 ; i ++ )
      {
        codeBlock.slopes [ i ] = new RdSlope () ;
      }
    }

    return true;
  }


  /**
   * Sets up a wide block once with an 8192-byte buffer and 10 pass records; passLimit records that
   * count.
   */
  static boolean allocCodeBlockWide (WideCodeBlock codeBlock)
  {
    if (codeBlock.data == null)
    {
      codeBlock.data = new byte [8192] ;

      codeBlock.passes = new CodingPass [ 10 ] ;

      for ( int i = 0 ; i < 10 ; i ++ )
      {
        codeBlock.passes [ i ] = new CodingPass () ;
      }

      codeBlock.passLimit = 10;
    }

    return true;
  }


  /**
   * Output size for writeSamples: bytes per sample times the area of the resolution just below
   * resolutionStart, summed over components.
   */
  static int totalBytes (Tile tile)
  {
    int		count = 0;
    int		compno;
    TileComponent component;
    ComponentInfo imgComp;
    Resolution	resolution;
    int		wide;
    int		high;
    int		bpc;

    for ( compno = 0 ; compno < tile.imageInfo.numComponents ; compno++ ) 
    {
      component = tile.data.body.components [ compno ] ;
      imgComp = tile.imageInfo.components [ compno ] ;

      // Bytes per sample are bit depth divided by 8, rounded up, with 3 widened to 4; 12 bits give
      // 2 and 20 bits give 4.
      bpc = imgComp.bitDepth >> 3 ;

      if ((imgComp.bitDepth & 0x07) != 0)
      {
        bpc++ ;
      }

      if ( bpc == 3 )
      {
        bpc = 4 ;
      }

      // resolutionStart counts from 1, so subtracting 1 gives the array index.
      resolution = component.resolutions [ 
      component.resolutionStart - 1 ] ;

      wide = resolution.x1 - resolution.x0 ;
      high = resolution.y1 - resolution.y0 ;

      count += bpc * (wide * high) ;
    }

    return count ;
  }


  /**
   * Runs the full stage chain once when tile.stage is 0, then always calls decodeRateLayers. Each
   * stage reads what the previous one left in the body, so the order cannot change, and the first
   * false stops the chain.
   */
  static boolean decodeComponent (Tile tile, int compno, 
                               byte src [], int srcLen, int pos [], int laylim)
  {
    if (tile.stage == 0)
    {
      tile.curComp = compno;
      // Selects the parameter entry at compno; every stage below reads tile.tileParams.
      tile.tileParams = tile.codingParams.tileParamsList [compno] ;

      if ( undoLevelShift (tile)     	        == false ) return ( false ) ;
      if ( applyInverseDwt (tile)       	      == false ) return ( false ) ;
      if ( inverseTransform (tile) == false ) return ( false ) ;
      if ( decodeWithSlopes (tile)     	        == false ) return ( false ) ;
      // Chooses the pass allocation before decodeRateLayers uses it.
      if ( decodeTile (tile, src, srcLen,laylim) == false ) return (false) ;
    }

    if ( decodeRateLayers (tile, src, srcLen, pos, laylim) == false )
    {
      return ( false ) ;
    }

    return ( true ) ;
  }


  /**
   * Second stage chain: packets into the body, block passes, wavelet stage, component transform,
   * then clamping. Clamping must be last because it adds the level shift and limits samples to the
   * output range.
   */
  static boolean decodeStages (Tile tile, byte src [], int srcLen, 
                               int compIndex, LogSink log)
  {
    tile.curComp = compIndex ;
    tile.tileParams = tile.codingParams.tileParamsList [ compIndex ] ;

    // Each stage reports false to abort; nothing is undone.
    if ( TileDecoder.decodeTileInto (tile, src, srcLen) == false )
    {
      return ( false ) ;
    }

    if ( TileDecoder.decodeBlockPasses (tile) == false )
    {
      return ( false ) ;
    }

    if ( TileDecoder.entropyDecodeStep (tile) == false )
    {
      return ( false ) ;
    }

    if ( TileDecoder.inverseMct (tile, log) == false )
    {
      return ( false ) ;
    }

    if ( TileDecoder.clampSamples (tile) == false )
    {
      return ( false ) ;
    }

    return ( true ) ;
  }


  /**
   * Copies the region of the resolution at resIndex from each component into dst, one component
   * after another, at 1, 2 or 4 bytes per sample. Returns false without writing when totalBytes
   * exceeds dstLen.
   */
  static boolean writeSamples (Tile tile, byte dst [], int dstLen)
  {
    int		dstIndex = 0;
    int		compno;
    TileComponent	component;
    ComponentInfo	imgComp;
    Resolution	resolution;
    int		wide;
    int		high;
    int		lineSkip;
    int		sampleIndex;
    int		x;
    int		y;
    int		bpc;

    if (totalBytes (tile) > dstLen)
    {
      return (false);
    }

    for (compno = 0; compno < tile.imageInfo.numComponents; compno++)
    {
      component = tile.data.body.components[compno];
      imgComp = tile.imageInfo.components[compno];

      bpc = imgComp.bitDepth >> 3;

      // The source is the top-left part of the sample array, which keeps the full component width
      // as its stride.
      resolution = component.resolutions[imgComp.resIndex];

      wide = resolution.x1 - resolution.x0;
      high = resolution.y1 - resolution.y0;
      // Samples per row that are skipped; a component 100 wide read at a resolution 50 wide skips
      // 50.
      lineSkip = (component.x1 - component.x0) - wide;

      if ((imgComp.bitDepth & 0x07) != 0)
      {
        bpc++;
      }

      if (bpc == 3)
      {
        bpc = 4;
      }

      // The width rule matches totalBytes; any other width, such as 0 for a zero bit depth, writes
      // nothing for that component.
      switch (bpc)
      {
      case 1:
        sampleIndex = 0;
        if (imgComp.signed != 0)
        {
          for (y = 0; y < high; y++)
          {
            for (x = 0; x < wide; x++)
            {
              // Keeps only the low 8 bits, so both signed and unsigned samples take the same path.
              dst [ dstIndex++ ] = (byte) component.samples [ sampleIndex++ ];
            }
            sampleIndex += lineSkip;
          }
        }
        else
        {
          for (y = 0; y < high; y++)
          {
            for (x = 0; x < wide; x++)
            {
              dst [ dstIndex++ ] = (byte) component.samples [ sampleIndex++ ];
            }
            sampleIndex += lineSkip;
          }
        }
        break;

      case 2:
        sampleIndex = 0;
        if (imgComp.signed != 0)
        {
          for (y = 0; y < high; y++)
          {
            for (x = 0; x < wide; x++)
            {
              // Byte order is up to ByteIO.
              ByteIO.writeShort (dst, dstIndex, component.samples [ sampleIndex++ ]);
              dstIndex += 2;
            }
            sampleIndex += lineSkip;
          }
        }
        else
        {
          for (y = 0; y < high; y++)
          {
            for (x = 0; x < wide; x++)
            {
              ByteIO.writeShort (dst, dstIndex, component.samples [ sampleIndex++ ]);
              dstIndex += 2;
            }
            sampleIndex += lineSkip;
          }
        }
        break;

      case 4:
        sampleIndex = 0;
        for (y = 0; y < high; y++)
        {
          for (x = 0; x < wide; x++)
          {
            ByteIO.writeInt (dst, dstIndex, component.samples [ sampleIndex++ ]);
            dstIndex += 4;
          }
          sampleIndex += lineSkip;
        }
        break;

      default:
        break;
      }
    }

    return (true);
  }


  /**
   * Drops the body and all structures below it, so the tile must go through initTileState again
   * before reuse. Returns quietly on a null tile, holder or body.
   */
  static void freeTileContents (Tile tile)
  {
    int		componentIndex;
    TileComponent component;
    TileBody body;
    int		bandno;
    Band	band;
    Precinct	precinct;
    int		precno;

    if (tile == null) 
    {
      return ;
    }

    if (tile.data == null) 
    {
      return ;
    }

    body = tile.data.body ;

    if (body == null) 
    {
      return ;
    }

    for (componentIndex = 0; componentIndex < body.componentCount; componentIndex++)
    {
      component = body.components[componentIndex];

      if (component.resolutions != null)
      {
        for (Resolution resolution : component.resolutions)
        {
          // Visits all three band slots of every resolution whatever its bandCount, so every
          // resolution needs three band objects.
          for (bandno = 0; bandno < 3; bandno++)
          {
            band = resolution.bands[bandno];

            if (band.precincts != null)
            {
              for ( precno = 0; precno < band.precincts.length ; precno++)
              {
                precinct = band.precincts [ precno ] ;

                ArrayGrid.destroy (precinct.inclusionTags);
                precinct.inclusionTags = null;

                ArrayGrid.destroy (precinct.zeroBitPlanes);
                precinct.zeroBitPlanes = null;

                // Picks the block array the tile was built with from the flag set in createTile.
                if (tile.wideBlocks != 0)
                {
                  TileDecoder.freeWideBlocks (precinct);	
                }
                else
                {
                  TileDecoder.freeBlocks (precinct);
                }
              }

              band.precincts = null;
            }
          }
        }

        component.resolutions = null;
      }

      component.samples = null;
    }

    // The holder stays; release clears it.
    body.components = null;
    tile.data.body = null;
  }


  /**
   * A new EntropyDecoder each call, reading packets into the body for tile.curComp.
   */
  static boolean decodeTileInto (Tile tile, byte src[], int srcLen)
  {
    if ( new EntropyDecoder (tile.imageInfo, tile.codingParams).decodePackets (
        tile.curComp, tile.data.body, src, srcLen) == false )
    {
      return ( false ) ;
    }

    return ( true ) ;
  }


  /**
   * Uses one PassAllocator for all components and stops at the first that fails.
   */
  static boolean decodeBlockPasses (Tile tile)
  {
    TileBody	body = tile.data.body;
    PassAllocator passAllocator = new PassAllocator () ;

    for (int componentIndex = 0; componentIndex < body.componentCount; componentIndex++)
    {
      if ( passAllocator.decodeBlocks (
          body.components[componentIndex], 
          tile.tileParams.compParams[componentIndex]) == false ) return false ;
    }

    return ( true ) ;
  }


  /**
   * Runs the wavelet stage per component with resIndex + 1 levels; type 1 uses IrreversibleStage
   * and every other value ReversibleStage.
   */
  static boolean entropyDecodeStep (Tile tile)
  {
    for (int componentIndex = 0; componentIndex < tile.data.body.componentCount; componentIndex++)
    {
      TileComponent component = tile.data.body.components[componentIndex];
      ComponentParams componentParams = tile.tileParams.compParams[componentIndex];
      ComponentInfo componentInfo = tile.imageInfo.components[componentIndex];

      if (componentParams.transformType == 1)
      {
        if ( IrreversibleStage.decode (component, componentInfo.resIndex + 1) == false )
        {
          return ( false ) ;
        }
      }
      else if ( ReversibleStage.decode (component, componentInfo.resIndex + 1) == false )
      {
        return ( false ) ;
      }
    }

    return ( true ) ;
  }


  /**
   * Undoes the component transform on the samples in place. Transform 0 does nothing, 2 uses the
   * custom matrix, and other values use the fixed transform on the first three components.
   */
  static boolean inverseMct (Tile tile, LogSink log)
  {
    TileBody body = tile.data.body;
    TileParams tileParams = tile.tileParams;
    TileComponent first = body.components[0];

    if (tileParams.transform == 0)
    {
      return ( true ) ;
    }

    // The sample count comes from component 0 and is applied to all transformed components.
    int sampleCount = (first.x1 - first.x0) * (first.y1 - first.y0);

    if (body.componentCount >= 3)
    {
      // Every transformed component must hold at least that many samples; otherwise the message is
      // printed and false returned.
      if ((body.components[0].x1 - body.components[0].x0) * (body.components[0].y1 - body.components[0].y0) < sampleCount
          || (body.components[1].x1 - body.components[1].x0) * (body.components[1].y1 - body.components[1].y0) < sampleCount
          || (body.components[2].x1 - body.components[2].x0) * (body.components[2].y1 - body.components[2].y0) < sampleCount)
      {
        System.err.println ("Tiles don't all have the same dimension. Skip the MCT step.\n");
        return ( false ) ;
      }

      if (tileParams.transform == 2)
      {
        // With no matrix the samples are left as they are and the call succeeds.
        if (tileParams.decodeMatrix == null)
        {
          return ( true ) ;
        }

        int[][] pData = new int [ body.componentCount ] [] ;
        for ( int i = 0 ; i < body.componentCount ; i++ )
        {
          pData [ i ] = body.components[i].samples ;
        }

        // Signedness of component 0 is used for all components.
        if ( ColorTransform.decodeCustom ( tileParams.decodeMatrix, sampleCount, pData,
                                           body.componentCount,
                                           tile.imageInfo.components[0].signed ) == false )
        {
          return ( false ) ;
        }

        return ( true ) ;
      }

      // Component 0's transform type picks the variant for all three.
      if (tileParams.compParams[0].transformType == 1)
      {
        ColorTransform.decodeReal (body.components[0].samples,
            body.components[1].samples, body.components[2].samples, sampleCount);
      }
      else
      {
        ColorTransform.decode (body.components[0].samples,
            body.components[1].samples, body.components[2].samples, sampleCount);
      }
    }
    else
    {
      // Fewer than three components only logs at level 2 and still returns true.
      EventManager.report (log, 2, "Number of components (" + body.componentCount
          + ") is inconsistent with a MCT. Skip the MCT step.");
    }

    return ( true ) ;
  }


  /**
   * Adds the level shift and clamps every sample of the resolution at resIndex to the component's
   * range, in place. Returns true.
   */
  static boolean clampSamples (Tile tile)
  {
    TileBody returnValue = tile.data.body;
    ImageInfo imageInfo = tile.imageInfo;
    int		compno;
    TileComponent component;
    ComponentParams componentParams;
    ComponentInfo componentInfo;
    Resolution	resolution;
    int		x;
    int		y;
    int		maximum;
    int		minimum;
    int		skip;
    int		i;

    for ( compno = 0 ; compno < returnValue.componentCount ; compno++ )
    {
      component =	returnValue.components [ compno ];
      componentParams = tile.tileParams.compParams [ compno ];
      componentInfo = imageInfo.components [ compno ];

      resolution = component.resolutions [ componentInfo.resIndex ];

      y = resolution.y1 - resolution.y0;

      // Rows are stored at the component width, so the difference is skipped after each row.
      skip = (component.x1 - component.x0) - (resolution.x1 - 
          resolution.x0);

      // Range from bit depth: 8 bits give 0 to 255 unsigned, -128 to 127 signed.
      if (componentInfo.signed != 0)
      {
        minimum = -(1 << (componentInfo.bitDepth - 1));
        maximum = ( 1 << (componentInfo.bitDepth - 1)) - 1;
      }
      else
      {
        minimum = 0;
        maximum = (1 << componentInfo.bitDepth) - 1;
      }

      i = 0;

      // Type 1 samples are integers already and only get the shift.
      if (componentParams.transformType == 1)
      {
        while (--y >= 0)
        {
          x = resolution.x1 - resolution.x0;

          while (--x >= 0)
          {
            int t = component.samples [ i ] + componentParams.levelShift ;
            if ( t < minimum )
            {
              component.samples [ i ] = minimum ;
            }
            else if ( t > maximum )
            {
              component.samples [ i ] = maximum ;
            }
            else
            {
              component.samples [ i ] = t ;
            }
            i++;
          }

          i += skip;
        }
      }
      else
      {
        while (--y >= 0)
        {
          x = resolution.x1 - resolution.x0;

          while (--x >= 0)
          {
            // Others are scaled down by 8192, rounded by adding 0.5 and truncating, then shifted;
            // 819,200 becomes 100 and with shift 128 gives 228. Truncation moves negatives toward
            // zero, so -1.2 becomes 0.
            int tmp = (int) (component.samples [ i ] / 8192.0F + 0.5F)
                + componentParams.levelShift ;

            if ( tmp < minimum )
            {
              component.samples [ i ] = minimum ;
            }
            else if ( tmp > maximum )
            {
              component.samples [ i ] = maximum ;
            }
            else
            {
              component.samples [ i ] = tmp ;
            }

            i++;
          }

          i += skip;
        }
      }

    }

    return true;
  }


  /**
   * Drops each wide block's buffers and then the array; the block objects stay reachable only
   * until the array goes.
   */
  static void freeWideBlocks (Precinct precinct)
  {
    if ( precinct.wideBlocks != null )
    {
      for ( int i = 0 ; i < precinct.wideBlocks.length ; i ++ )
      {
        WideCodeBlock current =
          precinct.wideBlocks [ i ] ;
        if ( current.data != null )
        {
          current.data  = null ; 
        }
        if ( current.passes != null )
        {
          current.passes = null ;
        }
      }
      precinct.wideBlocks = null ; 
    }
  }


  /**
   * Same for normal blocks; dataOffset returns to 0 along with the buffer.
   */
  static void freeBlocks (Precinct precinct)
  {
    if ( precinct.codeBlocks != null )
    {
      for ( int i = 0 ; i < precinct.codeBlocks.length ; i ++ )
      {
        CodeBlock current =
          precinct.codeBlocks [ i ] ;
        if ( current.data != null )
        {
          current.data  = null ;
          current.dataOffset = 0 ;
        }
        if ( current.segments != null )
        {
          current.segments  = null ;
        }
        if ( current.slopes != null )
        {
          current.slopes = null ;
        }
      }
      precinct.codeBlocks = null ;
    }
  }


  /**
   * Input size readSamples requires: same width rule as totalBytes, over the full component area.
   */
  public static int countBytes (Tile tile)
  {
    int		count = 0;
    TileBody	body = tile.data.body;
    int		compno;
    TileComponent component;
    ComponentInfo imgComp;
    int		bpc;

    for (compno = 0; compno < 
    tile.imageInfo.numComponents; compno++)
    {
      component = body.components[compno];
      imgComp = tile.imageInfo.components[compno];

      bpc = imgComp.bitDepth >> 3;

      if ((imgComp.bitDepth & 0x07) != 0)
      {
        bpc++;
      }


      if (bpc == 3)
      {
        bpc = 4;
      }

      int wide = component.x1 - component.x0 ;
      int high = component.y1 - component.y0 ;
      count += bpc * (wide * high);
    }

    return (count);
  }


  /**
   * Removes the level shift from every sample in place. Type 1 components only subtract; others
   * subtract and then multiply by 2048 through a shift of 11. Example: 200 with shift 128 becomes
   * 72, then 147,456.
   */
  static boolean undoLevelShift (Tile tile)
  {
    TileBody returnValue = tile.data.body;
    for ( int compno = 0 ; compno < returnValue.componentCount ; compno++ )
    {
      TileComponent returnValuetccp = returnValue.components [ compno ];
      ComponentParams tcp = tile.tileParams.compParams [ compno ] ;
      int i = 0;

      int size = (returnValuetccp.x1 - returnValuetccp.x0) *
        (returnValuetccp.y1 - returnValuetccp.y0) ;

      if ( tcp.transformType == 1 )
      {
        while ( size > 0 )
        {
          returnValuetccp.samples [ i ] -= tcp.levelShift ;
          i++ ;
          size-- ;
        }
      }
      else
      {
        while ( size > 0 )
        {
          int t = returnValuetccp.samples [ i ] - tcp.levelShift ;

          returnValuetccp.samples [ i ] = t << 11;
          i++ ;
          size-- ;
        }
      }
    }

    return ( true ) ;
  }


  /**
   * Runs the ColorTransform encode routines over the samples in place. Transform 0 leaves them
   * alone, 2 uses the custom offsets when present, and other values use the fixed variant on
   * components 0 to 2, so at least three components are needed then.
   */
  static boolean applyInverseDwt (Tile tile)
  {
    TileBody body = tile.data.body;
    TileComponent component = tile.data.body.components[0];
    // Sample count taken from component 0 and applied to every component.
    int width = (component.x1 - component.x0) * (component.y1 - component.y0);
    TileParams	tileParameters = tile.tileParams;

    if (tile.tileParams.transform == 0)
    {
      return ( true ) ;
    }
    else if ( tile.tileParams.transform == 2 )
    {
      if (tile.tileParams.offsets == null)
      {
        return (true);
      }

      int[][] pData = new int [ body.componentCount ] [] ;
      for ( int i = 0 ; i < body.componentCount ; i++ )
      {
        pData [ i ] = tile.data.body.components[i].samples ;
      }

      // Signedness of component 0 is applied to all components.
      if ( ColorTransform.encodeCustom ( tile.tileParams.offsets, width, pData,
                                             body.componentCount, 
                                             tile.imageInfo.components[0]
                                                            .signed ) == false )
      {
        return ( false ) ;
      } 
    }
    else
    {
      // Component 0's transform type picks the integer or real variant for all three.
      if (tileParameters.compParams[0].transformType == 0)
      {
        ColorTransform.encode(body.components[0].samples, 
            body.components[1].samples, body.components[2].samples, width);
      }
      else
      {
        ColorTransform.encodeReal(body.components[0].samples, 
            body.components[1].samples, body.components[2].samples, width);
      }
    }

    return (true);
  }


  /**
   * Runs the wavelet stage on each component; type 1 and type 0 each have their own routine and
   * other values are skipped.
   */
  static boolean inverseTransform (Tile tile)
  {
    TileBody	body = tile.data.body;
    int		componentIndex;
    TileComponent component;
    ComponentParams	tileComponentParams;

    for (componentIndex = 0; componentIndex < 
    body.componentCount; componentIndex++)
    {
      component = body.components[componentIndex];
      tileComponentParams = tile.tileParams.compParams[componentIndex];

      if (tileComponentParams.transformType == 1)
      {
        if ( IrreversibleStage.encode (component) == false )
        {
          return ( false ) ;
        }
      }
      else if (tileComponentParams.transformType == 0)
      {
        if ( ReversibleStage.encode (component) == false )
        {
          return ( false ) ;
        }
      }
    }

    return (true);
  }


  /**
   * Picks per-component weights, fixed norms for transform 1 and params.mctScale otherwise, and
   * passes them to PassAllocator.encodeBlocks with the body.
   */
  static boolean decodeWithSlopes (Tile tile)
  {
    TileParams params = tile.tileParams ;
    PassAllocator passAllocator = new PassAllocator () ;
    double	pMctDecodingMatrix [] ;

    if ( params.transform == 1 )
    {

      // The norms must match the transform variant used, so component 0's transform type chooses
      // between them.
      if ( params.compParams [ 0 ].transformType == 0 )
      {
        pMctDecodingMatrix =
          ColorTransform.getNorms ( ) ;
      }
      else
      {
        pMctDecodingMatrix =
          ColorTransform.getNormsReal ( ) ;
      }
    }
    else
    {
      pMctDecodingMatrix = params.mctScale ;
    }

    if ( passAllocator.encodeBlocks ( tile.data.body, params, 
                                      pMctDecodingMatrix ) == false )
    {
      return ( false ) ;
    }

    return ( true ) ;
  }


  /**
   * Runs packet processing over tileParams.componentCount indices with tile.limit and a final flag
   * of 1, where findLayerSlopes passes 0 for its trials.
   */
  static boolean decodeRateLayers (Tile tile, byte src [], 
                                   int srcLen, int pos[], int layerLimit)
  {
    EntropyDecoder entropyDecoder = new EntropyDecoder (tile.imageInfo,
                                            tile.codingParams);

    return (entropyDecoder.encodePackets (tile.curComp, tile.data.body, 
                                          tile.tileParams.componentCount, src, 
                                          srcLen, pos, layerLimit, tile.limit, 
                                          tile.precision, tile.flags, 1)) ;
  }


  /**
   * Chooses the pass allocation: fixed tables through resetRates when both rate control and
   * distortion search are off, otherwise the slope search.
   */
  static boolean decodeTile (Tile tile, byte src[], int srcLen, 
                             int layerLimit)
  {
    CodingParams cparams = tile.codingParams ;
    // One-element holder passed as pos; its value is not read afterwards.
    int[]		pass = new int[1] ;
    boolean bUseRatios = ( cparams.rate.rateControl == 0 ) &&
    (cparams.rate.distortionSearch == 0) ;

    if (bUseRatios)
    {
      resetRates (tile) ;
    }
    else if (!findLayerSlopes (tile, src, srcLen, pass, layerLimit))
    {
      return (false);
    }

    return (true);
  }


  /**
   * Fills each component's full sample array from src in order, using the same byte widths as
   * countBytes. Returns false, with nothing read, when srcLen differs from countBytes.
   */
  static boolean readSamples (Tile tile, byte src[], int srcLen)
  {
    int		srcIndex = 0;
    int		compno;
    TileComponent component;
    ComponentInfo imgComp;
    int		count;
    int		bpc;
    int		sampleIndex;
    int		i;

    if (countBytes (tile) != srcLen)
    {
      return (false);
    }

    for (compno = 0; compno < tile.imageInfo.numComponents; compno++)
    {
      component = tile.data.body.components[compno];
      imgComp = tile.imageInfo.components[compno];

      bpc = imgComp.bitDepth >> 3;

      count = (component.x1 - component.x0) * (component.y1 - component.y0);

      if ((imgComp.bitDepth & 0x07) != 0)
      {
        bpc++;
      }


      if (bpc == 3)
      {
        bpc = 4;
      }

      switch (bpc)
      {
      case 1:
        sampleIndex = 0;
        if (imgComp.signed != 0)
        {
          for (i = 0; i < count; i++)
          {
            // Java bytes are signed, so 0xF0 becomes -16 here.
            component.samples [ sampleIndex++ ] = src [ srcIndex++ ];
          }
        }
        else
        {
          for (i = 0; i < count; i++)
          {
            // Masking keeps 0xF0 as 240 for unsigned components.
            component.samples [ sampleIndex++ ] = src [ srcIndex++ ] & 0xff;
          }
        }
        break;

      case 2:
        sampleIndex = 0;
        if (imgComp.signed != 0)
        {
          for (i = 0; i < count; i++)
          {
            component.samples [ sampleIndex++ ] = ByteIO.readShort (src, srcIndex);
            srcIndex += 2;
          }
        }
        else
        {
          for (i = 0; i < count; i++)
          {
            // Masking to 16 bits keeps unsigned values from 0 to 65535.
            component.samples [ sampleIndex++ ] = ByteIO.readShort (src, srcIndex) & 0xffff;
            srcIndex += 2;
          }
        }
        break;

      case 4:
        sampleIndex = 0;
        // Four-byte samples are stored as read, with no sign handling.
        for (i = 0; i < count; i++)
        {
          component.samples [ sampleIndex++ ] = ByteIO.readInt (src, srcIndex);
          srcIndex += 4;
        }
        break;

      default:
        break;
      }
    }

    return (true);
  }
}
