/*
 * Models a sticky note of subtype "Text" with plain contents, an open flag, an icon name and an
 * optional state and state model. Each setter mirrors its value into the PDF dictionary. The
 * appearance is drawn by an icon object chosen from the icon name and cached until the appearance
 * is invalidated. The bounds follow the icon rather than any rectangle passed in: 18 by 21 for
 * "Note" and 24 by 24 for any other name. A note built here gets the current time as its creation
 * date, a yellow color, and the no-zoom and no-rotate flags.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Text;
import com.solvalio.pdf.annotations.actions.RotatedBoundsAnnotation;
import com.solvalio.pdf.annotations.icons.CheckIcon;
import com.solvalio.pdf.annotations.icons.CircleIcon;
import com.solvalio.pdf.annotations.icons.CrossIcon;
import com.solvalio.pdf.annotations.icons.CrosshairIcon;
import com.solvalio.pdf.annotations.icons.DefaultIcon;
import com.solvalio.pdf.annotations.icons.HelpIcon;
import com.solvalio.pdf.annotations.icons.LeftArrowIcon;
import com.solvalio.pdf.annotations.icons.ParagraphIcon;
import com.solvalio.pdf.annotations.icons.PencilIcon;
import com.solvalio.pdf.annotations.icons.RightArrowIcon;
import com.solvalio.pdf.annotations.icons.RightPointerIcon;
import com.solvalio.pdf.annotations.icons.SpeechBubbleIcon;
import com.solvalio.pdf.annotations.icons.StarIcon;
import com.solvalio.pdf.annotations.icons.TargetIcon;
import com.solvalio.pdf.annotations.icons.TickIcon;
import com.solvalio.pdf.annotations.icons.UpArrowIcon;
import com.solvalio.pdf.annotations.icons.WarningIcon;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;

public class NoteAnnotation extends AbstractAnnotation implements Text {

	private boolean initialOpen;
	private String iconName = "Note";
	/**
	 * Cached icon drawer, built lazily by getIconComponent and cleared by invalidateAppearance, so
	 * a new icon name or size takes effect on the next draw.
	 */
	private com.solvalio.pdf.annotations.icons.AnnotationIcon iconComponent;
	private String stateModel;
	private String state;
	/**
	 * Only color and opacity are offered as editable properties. This one vector is shared by
	 * every instance and returned as is by getTransferables, so callers must not modify it.
	 */
	private static final Vector<AnnotationHost.LineEndingType> supportedTypes = new Vector<AnnotationHost.LineEndingType>();

	static {
		supportedTypes.add(AnnotationHost.colorKey);
		supportedTypes.add(AnnotationHost.opacityKey);
	}

	public NoteAnnotation(double dpires, DocumentContext profile) {
		super(dpires, profile);
		creationDate = new Date();
		// The creation date is written straight into the dictionary, so it is present before any
		// later setter runs.
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));
		setColor(Color.yellow);
		setNoZoom(true);
		setNoRotate(true);
	}

	public NoteAnnotation(String tooltip, boolean initialOpen, String iconName, DocumentContext profile) {
		super(0, profile);

		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));
		setContents(tooltip);
		setInitialOpen(initialOpen);
		// setIconName also resizes the bounds to the icon; a null name removes the Name entry and
		// gives a 24 by 24 size.
		setIconName(iconName);
		setColor(Color.yellow);
		setNoZoom(true);
		setNoRotate(true);
	}

	@Override
	public BaseAnnotation getSource() {
		// Returns a fresh default note (icon "Note", closed, no contents) that carries only the
		// creator copied from this one, not this note's content.
		NoteAnnotation noteAnnot = new NoteAnnotation(null, false, "Note", documentContext);
		copyCreatorTo(noteAnnot);
		return noteAnnot;
	}

	@Override
	public BaseAnnotation copy() {
		NoteAnnotation copyAnnot = (NoteAnnotation) super.copy();
		copyAnnot.setContents(contents);
		copyAnnot.setIconName(iconName);
		copyAnnot.setState(state);
		copyAnnot.setStateModel(stateModel);
		copyAnnot.setIconName(iconName);
		// Through setRectangle, only the origin of the cloned rectangle is kept, and the icon size
		// is applied again.
		copyAnnot.setRectangle((Rectangle2D)rectangle.clone());
		return copyAnnot;
	}

	@Override
	protected void copyStyleTo(BaseAnnotation copy) {
		super.copyStyleTo(copy);
		((NoteAnnotation) copy).setInitialOpen(isInitialOpen());
	}

	@Override
	public String getSubtype() {
		return "Text";
	}

	@Override
	public String getIconName() {
		return iconName;
	}

	@Override
	public boolean isInitialOpen() {
		return initialOpen;
	}

	@Override
	public void setInitialOpen(boolean initialOpen) {
		this.initialOpen = initialOpen;
		if (dictionary != null) {
			dictionary.put("Open", new PdfBoolean(initialOpen));
		}
	}
	
	@Override
	public JComponent createComponent(Point2D origin, IPDFActionHandler handler){
		return new RotatedBoundsAnnotation(this, origin, handler);
	}
	
	@Override
	public void drawContent(Graphics2D g2d) {
		// Builds the appearance on first paint; a PDFException raised while building or painting
		// is logged, and the note is then not drawn.
		try {
			if (getAppearance() == null)
				createAppearance();
			paintWithAppearance(g2d);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	@Override
	protected void prepareAppearance(AppearanceBuilder appearance) throws PDFException {
		// Opacity below 1 adds an alpha composite before the icon draws, and the icon's color is
		// refreshed from the annotation before each draw because the icon object is kept across
		// draws.
		if (getOpacity() < 1.0f)
			appearance.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());

		getIconComponent().setColor(getColor());
		getIconComponent().draw(appearance);
	}
	
	private com.solvalio.pdf.annotations.icons.AnnotationIcon getIconComponent() {

		if (iconComponent == null) {
			// The icon is sized from the current rectangle, and any name not listed, including
			// "Note" and null, gets DefaultIcon.
			double w = getRectangle().getWidth();
			double h = getRectangle().getHeight();
			if (PdfUtil.areEqual(getIconName(), "Comment")) {
				iconComponent = new SpeechBubbleIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "Key")) {
				iconComponent = new PencilIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "Help")) {
				iconComponent = new HelpIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "NewParagraph")) {
				iconComponent = new LeftArrowIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "Paragraph")) {
				iconComponent = new ParagraphIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "Insert")) {
				iconComponent = new WarningIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "Check")) {
				iconComponent = new TickIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "Checkmark")) {
				iconComponent = new CheckIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "Circle")) {
				iconComponent = new CircleIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "Cross")) {
				iconComponent = new CrossIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "CrossHairs")) {
				iconComponent = new TargetIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "RightArrow")) {
				iconComponent = new RightArrowIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "RightPointer")) {
				iconComponent = new RightPointerIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "Star")) {
				iconComponent = new StarIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "UpArrow")) {
				iconComponent = new UpArrowIcon(w, h);
			} else if (PdfUtil.areEqual(getIconName(), "UpLeftArrow")) {
				iconComponent = new CrosshairIcon(w, h);
			} else {
				iconComponent = new DefaultIcon(w, h);
			}
		}
		return iconComponent;
	}

	@Override
	public boolean isPrintable() {
		return false;
	}

	// size is set by the size of the icon
	@Override
	public void revalidate() {
	}
	
	@Override
	public void setIconName(String iconName){
		this.iconName = iconName;
		
		if (dictionary != null){
			if (iconName != null)	
				dictionary.put("Name", new PdfName(iconName));
			else
				dictionary.remove("Name");
		}
		
		// The cached icon is cleared before resizing, so the next draw builds an icon at the new
		// size.
		invalidateAppearance();

		resizeForIcon();
	}
	
	public void resizeForIcon(){
		// Keeps the rectangle's minimum x and y and replaces only its width and height.
		if (PdfUtil.areEqual("Note", iconName))
			setBounds(getRectangle().getMinX(), getRectangle().getMinY(), 18.0, 21.0);
		else
			setBounds(getRectangle().getMinX(), getRectangle().getMinY(), 24.0, 24.0);
	}
	
	@Override
	public void setRectangle(Rectangle2D rectangle){
		// Only the origin of the argument is used; for example (100, 200, 50, 50) with icon "Note"
		// becomes (100, 200, 18, 21).
		if (PdfUtil.areEqual("Note", iconName))
			setBounds(rectangle.getMinX(), rectangle.getMinY(), 18.0, 21.0);
		else
			setBounds(rectangle.getMinX(), rectangle.getMinY(), 24.0, 24.0);
	}
	
	@Override
	public void invalidateAppearance(){
		super.invalidateAppearance();
		iconComponent = null;
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		return new XmlElement("text");
	}

	public String getState() {
		return state;
	}

	public String getStateModel() {
		return stateModel;
	}

	public void setState(String state) {
		// Writes the dictionary without checking it for null, so the dictionary must exist; the
		// same holds for setStateModel.
		if (state != null) {
			dictionary.put("State", new PDFString(state));
		} else {
			dictionary.remove("State");
		}
		
		this.state = state;
	}

	public void setStateModel(String stateModel) {
		if (stateModel != null) {
			dictionary.put("StateModel", new PDFString(stateModel));
		} else {
			dictionary.remove("StateModel");
		}
		
		this.stateModel = stateModel;
	}

	protected static void addSubtype(XmlElement annotNode, PdfDictionary context) {
		// Ignores annotNode and only sets Subtype to Text in the given dictionary.
		context.put("Subtype", new PdfName("Text"));
	}

	public boolean hasStateModel() {
		// True only when PdfUtil.hasValue accepts the state model.
		if (PdfUtil.hasValue((Object) stateModel) == false) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.bundle.getString("StickyNote");
	}
	
	@Override
	public void setContents(String contents){
		// Unlike the inherited setter, this rewrites the dictionary even when the text is
		// unchanged, and it sends no document change event.
		this.contents = contents;
		if (dictionary != null){
			dictionary.remove("RC");
			if (contents != null)
				dictionary.put("Contents", new PDFString(contents));
			else
				dictionary.remove("Contents");
		}
	}
	
	@Override
	public Vector<AnnotationHost.LineEndingType> getTransferables() {
		// Returns the shared static vector itself, so every note hands out the same instance.
		return supportedTypes;
	}

	@Override
	public boolean isDeletable() {
		return true;
	}


	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	protected void parseSubtypeFields(PdfDictionary annotDictionary, PageResources profile, FormOptions profileContext, double lineCountLocation) throws PDFException {
		// Open defaults to false and a missing Name gives "Note"; StateModel and State keep their
		// earlier values when absent.
		initialOpen = PdfUtil.getBoolean(annotDictionary.getObject("Open"), false);
		// Fall back to the Note icon when no name is given
		iconName = "Note";
		if (annotDictionary.getObject("Name") != null)
			iconName = annotDictionary.getObject("Name").getStringValue();
		
		PdfObject stateModelVal = annotDictionary.getObject("StateModel");
		if (stateModelVal != null)
			stateModel = stateModelVal.getStringValue();
		
		PdfObject stateVal = annotDictionary.getObject("State");
		if (stateVal != null)
			state = stateVal.getStringValue();
		
		// Resizes to the icon only when no appearance was parsed, so a stored appearance keeps the
		// rectangle read from the file.
		if (getAppearance() == null)
			resizeForIcon();
	}
}
