/*
 * Models a note-style markup annotation drawn as a fixed-size icon. Contents, Open, Name, State
 * and StateModel are held in fields and mirrored into the annotation dictionary whenever one is
 * attached. `loadFromDict` fills these fields from a dictionary. `setRectangle` and loading
 * without an appearance both force the size to the icon plus 2. Drawing prefers a stored
 * appearance; otherwise it paints the icon in the annotation color at the current opacity.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Text;
import com.solvalio.pdf.annotations.ui.TextAnnotationComponent;
import com.solvalio.pdf.annotations.ui.TextIcon;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class TextAnnotation extends MarkupAnnotation implements Text {
	private String contents;
	private boolean initialOpen;
	/**
	 * StateModel and State are stored in the dictionary as PDF strings, not names.
	 */
	private String stateModel;
	private String state;

	private TextIcon icon;
	/**
	 * Used as the icon name whenever the dictionary has no Name entry.
	 */
	private String iconName = "Note";

	public TextAnnotation(double pageHeight) {
		super(pageHeight);
		setColor(Color.yellow);
		setNoZoom(true);
		setNoRotate(true);
		icon = TextIcon.NOTE;
		// Keeps the origin but resizes to the icon, so a 20 by 18 icon gives bounds of 22 by 20.
		setRectangle(bounds);	
	}

	public TextAnnotation(String contents, boolean initialOpen, String iconName) {
		// Page height starts at 0 for annotations built from content rather than from a page.
		super(0);
		setContents(contents);
		setInitialOpen(initialOpen);
		setIconName(iconName);
		setColor(Color.yellow);
		setNoZoom(true);
		setNoRotate(true);
		icon = TextIcon.NOTE;
		setRectangle(bounds);
	}

	/**
	 * `copyTo` carries over the base properties and the Open flag only. Contents, icon name and
	 * state stay at the blank values given here, unlike `duplicate`.
	 */
	public AbstractAnnotation createInstance() {
		TextAnnotation annot = new TextAnnotation(null, false, "Note");
		copyTo(annot);
		return annot;
	}

	public AbstractAnnotation duplicate() {
		// The cast relies on the base `duplicate` returning a `TextAnnotation`. The bounds are
		// cloned so the copy does not share the rectangle object.
		TextAnnotation annot = (TextAnnotation) super.duplicate();
		annot.setContents(contents);
		annot.setIconName(iconName);
		annot.setInitialOpen(initialOpen);
		annot.setState(state);
		annot.setStateModel(stateModel);
		annot.setIconName(iconName);
		annot.setRectangle((Rectangle2D) bounds.clone());
		return annot;
	}

	@Override
	public void copyTo(AbstractAnnotation ann) {
		// The argument must be a `TextAnnotation`, or the cast throws `ClassCastException`.
		super.copyTo(ann);		
		((TextAnnotation) ann).setInitialOpen(isInitialOpen());
	}

	public String getSubtype() {
		return "Text";
	}

	public String getIconName() {
		return iconName;
	}

	public boolean isInitialOpen() {
		return initialOpen;
	}

	public void setInitialOpen(boolean initialOpen) {
		this.initialOpen = initialOpen;
		// Without an attached dictionary only the field changes; with one, Open is kept in step.
		if (dictionary != null) {
			dictionary.put("Open", new PdfBoolean(initialOpen));
		}
	}

	public JComponent createComponent(Point2D pos, IPDFActionHandler handler) {
		return new TextAnnotationComponent(this, pos, handler);
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
		if (dictionary != null) {
			// A null value removes Contents rather than storing an empty string.
			if (this.contents != null) {
				dictionary.put("Contents", new PDFString(contents));
			} else {
				dictionary.remove("Contents");
			}
		}
	}

	public void setRectangle(Rectangle2D rectangle) {
		// Only the minimum corner of the given rectangle is used; its width and height are
		// replaced by the icon size plus 2.
		super.setBounds(rectangle.getMinX(), rectangle.getMinY(), icon.getWidth() + 2, icon.getHeight() + 2);
	}

	@Override
	public void drawAnnotation(Graphics g, boolean forPrinting) {

		// A stored appearance takes priority over the built-in icon.
		if (getAppearance() != null) {
			paintAppearance((Graphics2D) g);
		} else {
			((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			// The icon is filled with the annotation color and outlined in black at the widget
			// origin.
			icon.paint(g, 0, 0, color, Color.black, forPrinting);
		}
	}

	@Override
	public boolean isPrintable() {
		// Reports not printable regardless of the annotation flags.
		return false;
	}

	protected void loadFromDict(PdfDictionary annotDict, FormFieldContext presentationContext, PageResources pageResources, FormOptions formOptions,
			double pageHeight) throws PDFException {

		// Load text info
		contents = annotDict.get("Contents") != null ? ((PDFString) annotDict.get("Contents")).getText() : null;
		// A missing Open entry means the note starts closed.
		initialOpen = PdfUtil.toBoolean(annotDict.get("Open"), false);
		iconName = annotDict.get("Name") != null ? ((PdfName) annotDict.get("Name")).getName() : "Note";

		// When StateModel or State is absent, the field keeps whatever value it already had.
		PDFString stateString = (PDFString) annotDict.get("StateModel");
		if (stateString != null)
			stateModel = stateString.getString();

		stateString = (PDFString) annotDict.get("State");
		if (stateString != null)
			state = stateString.getString();

		// Without an appearance the stored size is ignored and the bounds snap to the icon, as in
		// `setRectangle`.
		if (getAppearance() == null) {
			super.setBounds(bounds.getX(), bounds.getY(), icon.getWidth() + 2, icon.getHeight() + 2);
		}
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
		if (dictionary != null) {
			if (this.iconName != null) {
				dictionary.put("Name", new PdfName(iconName));
			} else {
				dictionary.remove("Name");
			}
		}
	}

	protected XmlElement createElement() throws PDFException {
		return new XmlElement("text");
	}

	public String getState() {
		return state;
	}

	public String getStateModel() {
		return stateModel;
	}

	/**
	 * Unlike `setContents`, this writes without a null check, so a dictionary must already be
	 * attached.
	 */
	public void setState(String state) {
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

	/**
	 * The element argument is not used; only the Subtype name is written.
	 */
	protected static void writeSubtype(XmlElement element, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("Text"));
	}

	public boolean hasStateModel() {
		if (!PdfUtil.isNotEmpty(stateModel)) {
			return false;
		} else {
			return true;
		}
	}

	public String getDisplayName() {
		// The display name is looked up in the localized string table.
		return LocaleStrings.instance.getString("Text"); //$NON-NLS-1$
	}

	@Override
	public void revalidate() {
		
	}
}
