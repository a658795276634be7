/*
 * Models a push-button form widget. It reads the button's MK entries (captions, icons and layout)
 * from the annotation dictionary and lays out the icon and caption into content command lists. It
 * then writes those lists as normal, down and rollover form XObjects under the annotation's AP
 * entry. createAppearance and revalidate run the same build: decide which states are needed, lay
 * each one out, then write the streams; revalidate also copies the new commands into the cached
 * appearance states used for drawing on screen. The setters keep the fields and the MK entries in
 * step and mark the appearance dirty, and submit entries in the field's XFA event element become
 * trigger actions.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.actions.SubmitFormAction;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.WidgetPushButton;
import com.solvalio.pdf.annotations.actions.Appearance;
import com.solvalio.pdf.annotations.actions.ImageFieldWidget;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.content.commands.BeginTextCommand;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.EndTextCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.MoveTextCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.SetFontCommand;
import com.solvalio.pdf.content.commands.ShowTextCommand;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.ImageXObject;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.TransformedPoint;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.PushButtonField;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.PushButton;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.xml.XmlElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Push button widget whose extra state (three icon forms, two extra captions and a layout mode)
 * mirrors the MK entries I, RI, IX, RC, AC and TP of the widget dictionary. parseSubclassFields
 * fills this state on load, and the setters write it back.
 */
public class ButtonAnnotation extends FormWidget implements WidgetPushButton {
	/**
	 * Normal icon, loaded from MK I. It is also drawn in the down state when neither an alternate
	 * caption nor a down icon exists.
	 */
	private AppearanceForm icon = null;
	private AppearanceForm rolloverIcon = null;
	private AppearanceForm downIcon = null;
	/**
	 * One of the LAYOUT_ constants, read from MK TP. With the text-only default, no icon is drawn
	 * even when one is set.
	 */
	private int layoutMode = LAYOUT_TEXT_ONLY;

	/**
	 * Empty rather than null by default, so the isEmpty checks in the state tests treat an unset
	 * caption as absent.
	 */
	private String rolloverCaption = ""; //$NON-NLS-1$
	private String alternateCaption = ""; //$NON-NLS-1$

	/**
	 * Resource name used to register and draw an icon whose stream has no Name entry.
	 * layoutIconAndCaption and writeAppearanceStreams derive the name the same way, so the name
	 * that is drawn and the resource key match.
	 */
	private static final String DEFAULT_XOBJECT_NAME = "Frm"; //$NON-NLS-1$

	/**
	 * The values match the MK TP codes, so layoutMode can be read from TP and written back to it
	 * as a plain number.
	 */
	public static final int LAYOUT_TEXT_ONLY = 0;
	public static final int LAYOUT_ICON_ONLY = 1;
	public static final int LAYOUT_ICON_ABOVE_TEXT = 2;
	public static final int LAYOUT_ICON_BELOW_TEXT = 3;
	public static final int LAYOUT_ICON_LEFT_OF_TEXT = 4;
	public static final int LAYOUT_ICON_RIGHT_OF_TEXT = 5;
	/**
	 * No layout branch tests this mode, so the icon and the caption are each centred and drawn
	 * over each other.
	 */
	public static final int LAYOUT_TEXT_OVER_ICON = 6;

	public ButtonAnnotation(double dPageIndex, AbstractFormField fieldModel, DocumentContext font) {
		super(dPageIndex, fieldModel, font);
	}

	@Override
	public JComponent createComponent(Point2D pAtPoint, IPDFActionHandler resources) {
		return new ImageFieldWidget(this, pAtPoint, resources);
	}

	@Override
	public void fieldValueChanged() {
		// Nothing
	}

	@Override
	public String getDefaultSubject() {
		// The subject is the localized push-button label, the same string getButtonType returns.
		return LocalizedStrings.getString("PushButton"); //$NON-NLS-1$
	}

	/**
	 * A new form XObject for one of the button's appearances; its bounding box, matrix, content
	 * and resources are set by the caller.
	 */
	private PDFStream createFormXObject() {
		// Only Type and Subtype are set here, so the Resources lookups in writeAppearanceStreams
		// find no entry until the icon branch creates one.
		PDFStream formXObject = new PDFStream();
		formXObject.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		formXObject.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		return formXObject;
	}

	/**
	 * Wraps an image in a form XObject sized in points and installs it as the normal icon. Size in
	 * inches times 72 gives points; for example, 1.5 by 0.5 inches gives a 108 by 36 box, and the
	 * scale transform stretches the image XObject's unit square over that box. The method returns
	 * at once only when there is neither a current icon nor a new image. An exception before
	 * setIcon is logged and leaves the icon unchanged.
	 */
	public void loadIcon(BufferedImage bufferedImage) {
		if (icon == null && bufferedImage == null) {
			return;
		}

		try {
			ImageXObject iconXObject = new ImageXObject(bufferedImage, null);
			double dWidthPoints = iconXObject.getWidthInches() * 72;
			double dHeightPoints = iconXObject.getHeightInches() * 72;
			Rectangle2D.Double bbox = new Rectangle2D.Double(0, 0, dWidthPoints, dHeightPoints);

			AppearanceBuilder builder = new AppearanceBuilder(bbox, getDocumentContext());
			builder.transform(AffineTransform.getScaleInstance(dWidthPoints, dHeightPoints));
			builder.drawImageXObject(iconXObject);
			
			setIcon(new AppearanceForm(builder.getContent(), null, getDocumentContext()));

			// Rebuilds the appearance streams right away, so the new icon is part of them before
			// any later repaint.
			revalidate();
	
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	@Override
	public void setBackground(Color background) {
		super.setBackground(background);
		// Marked dirty because the background is painted into the generated streams;
		// hasBackgroundOrBorder alone makes a normal stream needed.
		setAppearanceDirty(true);
		repaintComponent();
	}

	@Override
	public void setCaption(String caption) {
		super.setCaption(caption);
		setAppearanceDirty(true);

		// Set the new MK.CA value
		setMkEntry("CA", (caption != null) ? new PDFString(caption) : null); //$NON-NLS-1$

		// revalidate rebuilds the streams from the new caption before the component repaints.
		revalidate();
		repaintComponent();
	}

	@Override
	public void setBorderStyle(char style) {
		super.setBorderStyle(style);
		repaintComponent();
	}
	
	@Override
	public void setBorderWidth(double borderWidth) {
		super.setBorderWidth(borderWidth);
		repaintComponent();
	}
	
	@Override
	public void setBorderColor(Color borderColor) {
		super.setBorderColor(borderColor);
		setAppearanceDirty(true);
		repaintComponent();
	}

	@Override
	public void setTextColor(Color color) {
		super.setTextColor(color);
		setAppearanceDirty(true);
		repaintComponent();
	}
	
	@Override
	public void drawContent(Graphics2D g2d) {
		// Drawing is skipped entirely while no appearance object exists.
		if (getAppearance() != null) {
			super.drawContent(g2d);
		}
	}

	private BufferedImage renderIcon(AppearanceForm fAppearance) {
		if (fAppearance == null) {
			return null;
		}

		// Rasterizes an icon form at its own bounds so that layout can read a pixel width and
		// height; a null form gives null. The size is truncated to int, and a width or height
		// under 1 makes the BufferedImage constructor throw IllegalArgumentException.
		Rectangle2D r2d = fAppearance.getBounds();

		BufferedImage bim = new BufferedImage((int) r2d.getWidth(), (int) r2d.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bim.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		// Draws over the whole image, although layoutIconAndCaption reads only the image's
		// dimensions.
		fAppearance.draw(new GraphicsWrapper(g2d), r2d);

		return bim;
	}

	/**
	 * Checks if we need to build a normal appearance stream
	 */
	public boolean isNormalAppearanceNeeded() {
		// True for a non-empty caption, any icon, or a background or border. For example, a button
		// with only a fill color still gets a normal stream.
		if (!PdfUtil.isEmpty((Object) caption) || icon != null || hasBackgroundOrBorder()) {
			return true;
		}

		return false;
	}

	/**
	 * Check if we need to build a rollover appearance stream
	 */
	public boolean hasRolloverAppearance() {
		// only highlight mode 3 gets separate rollover and down appearances
		if (getHighlightMode() == 3 && (!PdfUtil.isEmpty((Object) rolloverCaption) || rolloverIcon != null)) {
			return true;
		}

		return false;
	}

	/**
	 * Check if we need to build a down appearance stream
	 */
	public boolean hasDownAppearance() {
		// Highlight mode 3 is also required here. Besides an alternate caption or a down icon, a
		// beveled ('B') or inset ('I') border alone is enough; createAppearance then builds the
		// down content with createAppearanceOps(..., true) and the normal caption and icon.
		if (getHighlightMode() == 3
				&& (!PdfUtil.isEmpty((Object) alternateCaption) || downIcon != null || getBorderStyle() == 'B' || getBorderStyle() == 'I')) {

			return true;
		}

		return false;
	}

	/**
	 * Quickly checks if we have a background color or border that needs to be
	 * drawn
	 */
	private boolean hasBackgroundOrBorder() {
		// Java binds && tighter than ||, so a background alone is enough. A border counts only
		// with a positive width together with a beveled or inset style or a border color; for
		// example, width 0 with a red border color gives false unless a background exists.
		if (getBackground() != null || borderWidth > 0.0
				&& (getBorderStyle() == 'B' || getBorderStyle() == 'I' || getBorderColor() != null)) {

			return true;
		}

		return false;
	}

	/**
	 * Checks if we have an icon for this button
	 */
	public boolean hasIcon() {
		if (icon != null) {
			return true;
		}

		return false;
	}

	/**
	 * Resolves icon scaling from MK IF. SW N gives 1; otherwise S A gives 2. With neither value,
	 * or with MK or IF missing, the field's aspect mode is returned, and a PDFException while
	 * reading falls back the same way.
	 */
	private int getScaleMode() {
		try {
			PdfDictionary mkDict = (PdfDictionary) getDictionary().get("MK");  //$NON-NLS-1$
			if (mkDict != null) {
				PdfDictionary ifDict = (PdfDictionary) mkDict.get("IF");  //$NON-NLS-1$
				if (ifDict != null) {
					PdfName swName = (PdfName) ifDict.get("SW");  //$NON-NLS-1$
					if (swName != null && swName.getName().equals("N"))  //$NON-NLS-1$
						return 1;

					PdfName scaleName = (PdfName) ifDict.get("S");  //$NON-NLS-1$
					if (scaleName != null && scaleName.getName().equals("A"))  //$NON-NLS-1$
						return 2;
				}
			}
		} catch (PDFException e) {
		}

		return ((PushButton) getField()).getAspectMode();
	}

	public void repaintComponent() {
		// When the widget has no Swing component, nothing is repainted.
		if (getComponent() != null) {
			getComponent().repaint();
		}
	}

	@Override
	protected void parseSubclassFields(PdfDictionary annotDict, PageResources fontRegistry, FormOptions pageLoader, double scale) throws PDFException {
		super.parseSubclassFields(annotDict, fontRegistry, pageLoader, scale);

		// Load button specific properties
		PdfDictionary mkDict = (PdfDictionary) annotDict.get("MK");  //$NON-NLS-1$
		if (mkDict != null) {

			if (mkDict.get("RC") != null) { //$NON-NLS-1$
				rolloverCaption = ((PDFString) mkDict.get("RC")).getText(); //$NON-NLS-1$
			}

			if (mkDict.get("AC") != null) { //$NON-NLS-1$
				alternateCaption = ((PDFString) mkDict.get("AC")).getText(); //$NON-NLS-1$
			}

			if (mkDict.get("TP") != null) { //$NON-NLS-1$
				layoutMode = ((PdfNumber) mkDict.get("TP")).intValue(); //$NON-NLS-1$
			}
		
			// An icon is taken only when the entry is a stream; any other object type leaves that
			// icon as it was.
			PdfObject obj = mkDict.get("I"); //$NON-NLS-1$
			if (obj != null && obj instanceof PDFStream) {
				icon = getDocumentContext().createAppearanceForm((PDFStream) obj, fontRegistry);
			}
	
			obj = mkDict.get("RI"); //$NON-NLS-1$
			if (obj != null && obj instanceof PDFStream) {
				rolloverIcon = getDocumentContext().createAppearanceForm((PDFStream) obj, fontRegistry);
			}
	
			obj = mkDict.get("IX"); //$NON-NLS-1$
			if (obj != null && obj instanceof PDFStream) {
				downIcon = getDocumentContext().createAppearanceForm((PDFStream) obj, fontRegistry);
			}
		}

		super.parseSubclassFields(annotDict, fontRegistry, pageLoader, scale);
	}

	@Override
	public void createAppearance() throws PDFException {

		// The rotated bounds give the width and height used for every state's layout and BBox.
		// Math.abs keeps both non-negative whatever signs the rotation produces.
		TransformedPoint tp = PdfUtil.getRotatedBounds(Math.toRadians(getRotation()), getRectangle());

		Vector<ContentCommand> normalContents = null, downContents = null, rolloverContents = null;

		// States are built in the order down, rollover, normal. Each list stays null when its
		// state is not needed, and writeAppearanceStreams then removes that AP entry.
		if (hasDownAppearance()) {
			downContents = createAppearanceOps(Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), true);
			if (PdfUtil.isEmpty((Object) alternateCaption) && downIcon == null) {
				/**
				 * If down appearance is needed, but no alternate caption 
				 * nor alternate down icon exists, default to using the 
				 * normal caption and icon
				 */
				layoutIconAndCaption(downContents, Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), caption, icon);
			} else {
				layoutIconAndCaption(downContents, Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), alternateCaption, downIcon);
			}
		}

		// Rollover content always uses the rollover caption and icon, with no fall back to the
		// normal ones.
		if (hasRolloverAppearance()) {
			rolloverContents = createAppearanceOps(Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), false);
			layoutIconAndCaption(rolloverContents, Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), rolloverCaption, rolloverIcon);
		}

		if (isNormalAppearanceNeeded()) {
			normalContents = createAppearanceOps(Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), false);
			layoutIconAndCaption(normalContents, Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), caption, icon);
		}

		// Writes into the dictionary field. Exceptions from layout or writing reach the caller,
		// unlike in revalidate.
		writeAppearanceStreams(dictionary, normalContents, downContents, rolloverContents);
	}

	/**
	 * Adds the submit actions found in the field's XFA event element to the
	 * matching trigger actions
	 */
	protected void addSubmitActions() {
		// Runs only when the field has an XFA element. Each child of its event element that is
		// named submit becomes one SubmitFormAction.
		if (field.getFieldElement() != null) {
			XmlElement buttonElem = field.getFieldElement().getChild("event"); //$NON-NLS-1$
			if (buttonElem != null) {
				for (int act = 0; act < buttonElem.getChildren().size(); act++) {
					XmlElement singleAction = buttonElem.getChildAt(act);

					if (PdfUtil.valueEquals((Object) singleAction.getName(), (Object) "submit")) { //$NON-NLS-1$
						Object target = singleAction.getAttribute("target"); //$NON-NLS-1$
						Object dataformat = singleAction.getAttribute("format"); //$NON-NLS-1$

						// Flag bits for the xfd, urlencoded/formdata and pdf formats; bit 2 is always set
						int flags = 0;
						// Example: format "pdf" gives 256, and ORing 2 at construction gives 258;
						// "urlencoded" gives 4 | 2 = 6; an unknown format gives just 2. The "xml"
						// format sets no bit and is passed as the separate boolean instead.
						flags |= (PdfUtil.valueEquals(dataformat, "xfd") ? 32 : 0); //$NON-NLS-1$
						flags |= ((PdfUtil.valueEquals(dataformat, "urlencoded") || PdfUtil.valueEquals(dataformat, "formdata")) ? 4 : 0); //$NON-NLS-1$ //$NON-NLS-2$
						flags |= (PdfUtil.valueEquals(dataformat, "pdf") ? 256 : 0); //$NON-NLS-1$

						SubmitFormAction submitAction = null;
						try {
							// A target that is not a valid URL throws MalformedURLException. It is
							// logged, and that submit entry is skipped.
							submitAction = new SubmitFormAction(new URL(PdfUtil.asString(target)), flags | 2, PdfUtil.valueEquals(dataformat, "xml")); //$NON-NLS-1$
						} catch (MalformedURLException e) {
							DebugLog.log(e);
						}

						if (submitAction != null) {
							// The activity is read from the event element, not from the submit
							// child, so every submit in one event shares the same trigger.
							Object actType = buttonElem.getAttribute("activity"); //$NON-NLS-1$

							// The trigger table and each per-trigger list are created on first use
							// and stored back, so later submits append to the same list. For an
							// activity none of the branches match, the action is built but added
							// to no list, though the trigger table may still have been created.
							TriggerActions triggers = getTriggerActions();
							if (triggers == null) {
								triggers = new TriggerActions();
								setTriggerActions(triggers);
							}

							if (PdfUtil.valueEquals(actType, "click") || PdfUtil.valueEquals(actType, "mouseUp")) { //$NON-NLS-1$ //$NON-NLS-2$
								Vector extAct = triggers.getMouseUpActions();
								if (extAct == null) {
									extAct = new Vector<>();
									triggers.put(TriggerActions.MOUSE_UP, extAct);
								}

								extAct.add(submitAction);
							} else if (PdfUtil.valueEquals(actType, "mouseDown")) { //$NON-NLS-1$
								Vector extAct = triggers.getMouseDownActions();
								if (extAct == null) {
									extAct = new Vector<>();
									triggers.put(TriggerActions.MOUSE_DOWN, extAct);
								}

								extAct.add(submitAction);
							} else if (PdfUtil.valueEquals(actType, "mouseEnter")) { //$NON-NLS-1$
								Vector extAct = triggers.getMouseEnteredActions();
								if (extAct == null) {
									extAct = new Vector<>();
									triggers.put(TriggerActions.MOUSE_ENTERED, extAct);
								}

								extAct.add(submitAction);
							} else if (PdfUtil.valueEquals(actType, "mouseExit")) { //$NON-NLS-1$
								Vector extAct = triggers.getMouseExitedActions();
								if (extAct == null) {
									extAct = new Vector<>();
									triggers.put(TriggerActions.MOUSE_EXITED, extAct);
								}

								extAct.add(submitAction);
							} else if (PdfUtil.valueEquals(actType, "enter")) { //$NON-NLS-1$
								Vector extAct = triggers.getFocusActions();
								if (extAct == null) {
									extAct = new Vector<>();
									triggers.put(TriggerActions.FOCUS, extAct);
								}

								extAct.add(submitAction);
							} else if (PdfUtil.valueEquals(actType, "exit")) { //$NON-NLS-1$
								Vector extAct = triggers.getBlurActions();
								if (extAct == null) {
									extAct = new Vector<>();
									triggers.put(TriggerActions.BLUR, extAct);
								}

								extAct.add(submitAction);
							}
						}
					}
				}
			}
		}
	}

	public int getLayoutMode() {
		return layoutMode;
	}

	public void setLayoutMode(int layoutMode) {
		this.layoutMode = layoutMode;
		// Text-only is stored as a null TP entry rather than 0; any other mode is written as its
		// number.
		if (this.layoutMode == LAYOUT_TEXT_ONLY) {
			setMkEntry("TP", (PdfObject) null); //$NON-NLS-1$
		} else {
			setMkEntry("TP", new PdfNumber(this.layoutMode)); //$NON-NLS-1$
		}
		// Only marks the appearance dirty; unlike setCaption, this setter does not call
		// revalidate.
		setAppearanceDirty(true);
	}

	public String getRolloverCaption() {
		return rolloverCaption;
	}

	public String getAlternateCaption() {
		return alternateCaption;
	}

	public void setRolloverCaption(String rolloverCaption) {
		this.rolloverCaption = rolloverCaption;
		// A null caption passes null for RC. An empty string is written as is but counts as no
		// rollover caption in hasRolloverAppearance.
		setMkEntry("RC", (rolloverCaption != null) ? new PDFString(rolloverCaption) : null); //$NON-NLS-1$
		setAppearanceDirty(true);
	}

	public void setAlternateCaption(String alternateCaption) {
		this.alternateCaption = alternateCaption;
		setMkEntry("AC", (alternateCaption != null) ? new PDFString(alternateCaption) : null); //$NON-NLS-1$
		setAppearanceDirty(true);
	}

	public AppearanceForm getIcon() {
		return icon;
	}

	public AppearanceForm getRolloverIcon() {
		return rolloverIcon;
	}

	public AppearanceForm getDownIcon() {
		return downIcon;
	}

	public void setIcon(AppearanceForm icon) {
		this.icon = icon;
		
		try {
			// The icon stream is registered with the dictionary's object writer, and the result is
			// stored in MK I. An exception there is printed while the field keeps the new icon and
			// the appearance is still marked dirty.
			setMkEntry("I", (icon != null) ? getDictionary().getObjectWriter().addObject(icon.getStream()) : null); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
		}
		setAppearanceDirty(true);
	}

	public void setRolloverIcon(AppearanceForm rolloverIcon) {
		this.rolloverIcon = rolloverIcon;
		
		try {
			setMkEntry("RI", (rolloverIcon != null)?getDictionary().getObjectWriter().addObject(rolloverIcon.getStream()):null); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
		}
		setAppearanceDirty(true);
	}

	public void setDownIcon(AppearanceForm downIcon) {
		this.downIcon = downIcon;
		
		try {
			setMkEntry("IX", (downIcon != null) ? getDictionary().getObjectWriter().addObject(downIcon.getStream()) : null); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
		}
		setAppearanceDirty(true);
	}

	protected String getFieldKey() {
		return null;
	}

	@Override
	public void revalidate() {
		try {
			// Same state build as createAppearance. updateStateContents then pushes the new
			// command lists into the cached appearance states, and any exception is swallowed,
			// printed only when debug logging is on.
			TransformedPoint tp = PdfUtil.getRotatedBounds(Math.toRadians(getRotation()), getRectangle());

			Vector<ContentCommand> normalContents = null, downContents = null, rolloverContents = null;

			if (hasDownAppearance()) {
				downContents = createAppearanceOps(Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), true);
				if (PdfUtil.isEmpty((Object) alternateCaption) && downIcon == null) {
					/**
					 * If select (down) style and no alternate caption
					 * is set, use the normal caption / icons
					 */
					layoutIconAndCaption(downContents, Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), caption, icon);
				} else {
					layoutIconAndCaption(downContents, Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), alternateCaption, downIcon);
				}				
			}

			if (hasRolloverAppearance()) {
				rolloverContents = createAppearanceOps(Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), false);
				layoutIconAndCaption(rolloverContents, Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), rolloverCaption, rolloverIcon);
			}

			if (isNormalAppearanceNeeded()) {
				normalContents = createAppearanceOps(Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), false);
				layoutIconAndCaption(normalContents, Math.abs(tp.point.getX()), Math.abs(tp.point.getY()), caption, icon);
			}

			writeAppearanceStreams(dictionary, normalContents, downContents, rolloverContents);

			updateStateContents(normalContents, downContents, rolloverContents);
		} catch (Exception e) {
			if (DebugLog.isDebugEnabled()) {
				e.printStackTrace();
			}
		}
	}

	protected void layoutIconAndCaption(Vector<ContentCommand> contents, double width, double height, String caption, AppearanceForm icon) throws PDFException {

		// Here borderWidth is the total inset taken off each dimension, not the stroke width. It
		// defaults to 4 without a border. Solid, dashed or underline borders take 4 times the
		// stroke width and beveled or inset borders 8 times; for example, a beveled border of
		// width 2 gives 16, which is 8 points per side.
		double borderWidth = 4.0;
		if (getBorderWidth() > 0 && (getBorderStyle() == 'D' || getBorderStyle() == 'S' || getBorderStyle() == 'U')) {
			borderWidth = getBorderWidth() * 2 * 2;
		}
		if (getBorderWidth() > 0 && (getBorderStyle() == 'B' || getBorderStyle() == 'I')) {
			borderWidth = getBorderWidth() * 4 * 2;
		}

		FontBase fontToUse = getAppearanceFont();
		// A font size of 0 means auto-size. Example with no icon: a 100 by 30 box with an inset of
		// 4 leaves 96 by 26 of room, and 0.62 of the smaller value is 16.12. If the caption
		// measures 40 at size 10, the width fit gives 96 / 40 * 10 = 24, so the size stays 16.12.
		// The width fit has a floor of 4, and the whole result is capped at 144.
		if (getFieldAppearance().getFontSize() == 0) {
			double maxTextHeight;
			// With an icon above or below the text, the caption gets a third of the height; with
			// the icon beside the text, it gets a third of the width.
			if (icon == null || (getLayoutMode() != LAYOUT_ICON_ABOVE_TEXT && getLayoutMode() != LAYOUT_ICON_BELOW_TEXT)) {
				maxTextHeight = height - borderWidth;
			} else {
				maxTextHeight = height / 3 - borderWidth / 2;
			}
			double maxTextWidth;
			if (icon == null || (getLayoutMode() != LAYOUT_ICON_LEFT_OF_TEXT && getLayoutMode() != LAYOUT_ICON_RIGHT_OF_TEXT)) {
				maxTextWidth = width - borderWidth;
			} else {
				maxTextWidth = width / 3 - borderWidth / 2;
			}
			
			float newFontSize = Math.min(144f, (float) Math.min(maxTextHeight * 0.62, maxTextWidth * 0.62));
			if (!PdfUtil.isEmpty((Object) caption)) {
				newFontSize = Math.min(newFontSize, Math.max(4f, (float) (maxTextWidth / fontToUse.measureChars(caption.toCharArray(), new LayoutContext())) * (float) fontToUse.getSize()));
			}
			fontToUse = fontToUse.withSize(newFontSize);
			
			// The sized font is stored back because SetFontCommand and encodeTextWithMetrics below
			// read getAppearanceFont rather than fontToUse.
			setAppearanceFont(fontToUse);
		}

		// caption_width stays 0 for an empty caption, so the icon offsets and the centring below
		// treat the caption as absent.
		double caption_width = 0;
		if (!PdfUtil.isEmpty((Object) caption)) {
			caption_width = fontToUse.measureChars(caption.toCharArray(), new LayoutContext());
		}

		// The icon is drawn in every mode except text-only. Its room is the box minus the inset,
		// less the caption width when the caption is beside it, or the font leading when it is
		// above or below.
		if (icon != null && getLayoutMode() != LAYOUT_TEXT_ONLY) {
			double max_width = width - borderWidth;
			double max_height = height - borderWidth;
			if (!PdfUtil.isEmpty((Object) caption) && (getLayoutMode() == LAYOUT_ICON_RIGHT_OF_TEXT || getLayoutMode() == LAYOUT_ICON_LEFT_OF_TEXT)) {
				max_width -= caption_width;
			}
			if (getLayoutMode() == LAYOUT_ICON_ABOVE_TEXT || getLayoutMode() == LAYOUT_ICON_BELOW_TEXT) {
				max_height -= fontToUse.getLeading();
			}

			BufferedImage bim = renderIcon(icon);

			// The smaller of the two ratios keeps the icon inside both dimensions at the same
			// scale.
			double dwidth = max_width / bim.getWidth();
			double dheight = max_height / bim.getHeight();

			double scale = Math.min(dwidth, dheight);

			// Example: a 100 by 30 box with inset 4, a 20 by 20 icon, and the icon left of a
			// 40-wide caption. Room is 56 by 26 and scale is min(2.8, 1.3) = 1.3, so the icon is
			// 26 wide; ix = (100 - 26) / 2 - 20 = 17 and iy = (30 - 26) / 2 = 2.
			double ix = (width - bim.getWidth() * scale) / 2;
			if (!PdfUtil.isEmpty((Object) caption) && getLayoutMode() == LAYOUT_ICON_RIGHT_OF_TEXT) {
				// Caption written to the left of the icon
				ix += caption_width / 2;
			} else if (!PdfUtil.isEmpty((Object) caption) && getLayoutMode() == LAYOUT_ICON_LEFT_OF_TEXT) {
				// Caption written to the right of the icon
				ix -= caption_width / 2;
			}

			double iy = (height - bim.getHeight() * scale) / 2;
			if (getLayoutMode() == LAYOUT_ICON_ABOVE_TEXT) {
				// Caption written below the icon
				iy += fontToUse.getLeading() / 2;
			} else if (getLayoutMode() == LAYOUT_ICON_BELOW_TEXT) {
				iy -= fontToUse.getLeading() / 2;
			}

			// The save and restore pair keeps the icon's matrix from affecting the caption drawn
			// afterwards.
			contents.add(new SaveStateCommand());

			AffineTransform mat = new AffineTransform();
			// For image fields the matrix has no translation, so the icon starts at the box origin
			// rather than at ix, iy.
			if (((PushButtonField) getField()).isImageField()) {
				// 2 scales each axis on its own, 0 keeps the aspect ratio, other modes leave the icon unscaled
				switch (getScaleMode()) {
				case 2:
					mat.scale(dwidth, dheight);
					break;
				case 0:
					mat.scale(scale, scale);
					break;
				}
			} else {
				mat.translate(ix, iy);
				mat.scale(scale, scale);
			}

			contents.add(new ConcatMatrixCommand(mat));

			// Same name rule as writeAppearanceStreams, which registers the icon stream under this
			// key in the form's XObject resources.
			String logicalName = (icon.getStream().get("Name") != null) ? icon.getStream().get("Name").getStringValue() : DEFAULT_XOBJECT_NAME; //$NON-NLS-1$ //$NON-NLS-2$

			contents.add(new FormElement(icon, logicalName, null));

			contents.add(new RestoreStateCommand());
		}
		// The caption is skipped only in icon-only mode. In text-only mode any icon is ignored and
		// the caption is centred.
		if (!PdfUtil.isEmpty((Object) caption) && getLayoutMode() != LAYOUT_ICON_ONLY) {
			double tx = (width - caption_width) / 2; // Default text position  (centered)

			// With the icon right of the text, the caption starts half the inset from the left
			// edge. With the icon left of the text, it ends half the inset from the right edge,
			// which gives 100 - 40 - 2 = 58 in the example above.
			if (icon != null && getLayoutMode() == LAYOUT_ICON_RIGHT_OF_TEXT) {
				tx = borderWidth / 2;
			} else if (icon != null && getLayoutMode() == LAYOUT_ICON_LEFT_OF_TEXT) {
				tx = width - caption_width - borderWidth / 2;
			}
			
			// By default the text is centred from the font's ascent and descent. With the icon
			// below the text, the top of the text sits half the inset under the top edge; with the
			// icon above, the baseline sits the descent plus half the inset over the bottom.
			double ty = (height - fontToUse.getAscent() + fontToUse.getDescent()) / 2; // Default height.position (centered)
			if (icon != null && getLayoutMode() == LAYOUT_ICON_BELOW_TEXT) {
				ty = height - fontToUse.getAscent() - borderWidth / 2;
			} else if (icon != null && getLayoutMode() == LAYOUT_ICON_ABOVE_TEXT) {
				ty = fontToUse.getDescent() + borderWidth / 2;
			}

			// The overlay layout gets no positioning of its own

			contents.add(new BeginTextCommand());
			contents.add(new SetFontCommand(getAppearanceFont(), getFieldAppearance().getFontName()));
			contents.add(new SetColorCommand(getFieldAppearance().getColorSpace(), getFieldAppearance().getColorComponents(), false));

			// MoveTextCommand is written even when encoding returns no characters, which leaves a
			// text block with nothing shown.
			char[] chars = encodeTextWithMetrics(caption, getAppearanceFont());

			contents.add(new MoveTextCommand(tx, ty));
			if (chars != null && chars.length > 0) {
				contents.add(new ShowTextCommand(chars, null));
			}

			contents.add(new EndTextCommand());
		}

	}

	private void writeAppearanceStreams(PdfDictionary annotDict, Vector<ContentCommand> normalAppearance, Vector<ContentCommand> downAppearance, Vector<ContentCommand> rolloverAppearance) throws PDFException {
		// Each non-empty command list becomes a new form XObject under AP N, D or R, and a null or
		// empty list removes that entry. A null dictionary makes the method return before anything
		// is touched.
		if (annotDict == null) {
			return;
		}

		invalidateAppearance();

		// AP is created if missing, so a widget loaded without one gains it here.
		PdfDictionary appearanceDict = (PdfDictionary) annotDict.get("AP"); //$NON-NLS-1$
		if (appearanceDict == null) {
			appearanceDict = new PdfDictionary();
			annotDict.put("AP", appearanceDict); //$NON-NLS-1$
		}

		TransformedPoint tp = PdfUtil.getRotatedBounds(Math.toRadians(getRotation()), getRectangle());

		// All states share one BBox of the rotated width and height and one Matrix, and each
		// stream receives its own copy of both arrays.
		PdfArray formBBox = new PdfArray();
		formBBox.add(new PdfReal(0));
		formBBox.add(new PdfReal(0));
		formBBox.add(new PdfReal(Math.abs(tp.point.getX())));
		formBBox.add(new PdfReal(Math.abs(tp.point.getY())));

		PdfArray formMatrix = new PdfArray();
		// The six transform values go in PDF matrix order a b c d e f, which AffineTransform calls
		// scaleX, shearY, shearX, scaleY, translateX and translateY.
		formMatrix.add(new PdfReal(tp.transform.getScaleX()));
		formMatrix.add(new PdfReal(tp.transform.getShearY()));
		formMatrix.add(new PdfReal(tp.transform.getShearX()));
		formMatrix.add(new PdfReal(tp.transform.getScaleY()));
		formMatrix.add(new PdfReal(tp.transform.getTranslateX()));
		formMatrix.add(new PdfReal(tp.transform.getTranslateY()));

		if (normalAppearance != null && normalAppearance.size() != 0) {
			PDFStream formXObject = createFormXObject();
			appearanceDict.putReference("N", formXObject); //$NON-NLS-1$
			formXObject.put("BBox", formBBox.copy()); //$NON-NLS-1$
			formXObject.put("Matrix", formMatrix.copy()); //$NON-NLS-1$

			// The icon stream is registered under the same logical name that FormElement drew it
			// with, so that the name resolves in this form's resources.
			if (icon != null) {
				// Make sure we got a /Resources object in the form XObject
				PdfDictionary frmResources = (PdfDictionary) formXObject.get("Resources"); //$NON-NLS-1$
				if (frmResources == null) {
					frmResources = new PdfDictionary();
					formXObject.put("Resources", frmResources); //$NON-NLS-1$
				}

				PdfDictionary xobjRes = new PdfDictionary();

				String logicalName = (icon.getStream().get("Name") != null) ? icon.getStream().get("Name").getStringValue() : DEFAULT_XOBJECT_NAME; //$NON-NLS-1$ //$NON-NLS-2$
				xobjRes.put(logicalName, icon.getStream().getReference());
				frmResources.put("XObject", xobjRes); //$NON-NLS-1$
			}

			ContentStream writer = new ContentStream();
			for (int c = 0; c < normalAppearance.size(); c++) {
				normalAppearance.get(c).write(writer);
			}

			formXObject.setData(writer.toBytes());

			/**
			 * Clean up /Resources/Font references: the font is added when the
			 * caption is drawn and removed when the caption is empty or the
			 * layout is "icon only"
			 */
			PdfDictionary frmResources = (PdfDictionary) formXObject.get("Resources"); //$NON-NLS-1$

			// A font resource is added only when a caption was drawn, which means outside
			// icon-only mode and with a non-empty caption. In the opposite case an existing Font
			// entry is removed.
			if ((frmResources == null || frmResources.get("Font") == null) && getLayoutMode() != LAYOUT_ICON_ONLY && !PdfUtil.isEmpty((Object) getCaption())) { //$NON-NLS-1$
				// Add the font that we used to render this text
				buildAppearanceFont(formXObject);
			} else if ((frmResources != null && frmResources.get("Font") != null) && (getLayoutMode() == LAYOUT_ICON_ONLY || PdfUtil.isEmpty((Object) getCaption()))) { //$NON-NLS-1$
				frmResources.remove("Font"); //$NON-NLS-1$
			}

		} else {
			appearanceDict.remove("N"); //$NON-NLS-1$
		}

		if (downAppearance != null && downAppearance.size() != 0) {
			PDFStream formXObject = createFormXObject();
			appearanceDict.putReference("D", formXObject); //$NON-NLS-1$
			formXObject.put("BBox", formBBox.copy()); //$NON-NLS-1$
			formXObject.put("Matrix", formMatrix.copy()); //$NON-NLS-1$

			// This parses as downIcon != null || (empty alternate caption && icon != null). It
			// picks the icon resource that the down layout drew, falling back to the normal icon.
			if (downIcon != null || (PdfUtil.isEmpty((Object) alternateCaption)) && icon!=null) { 
				// The down icon, or the normal icon when no alternate caption is set
				AppearanceForm downButtonIcon = (downIcon != null) ? downIcon : icon; 

				// Make sure we got a /Resources object in the form XObject
				PdfDictionary frmResources = (PdfDictionary) formXObject.get("Resources"); //$NON-NLS-1$
				if (frmResources == null) {
					frmResources = new PdfDictionary();
					formXObject.put("Resources", frmResources); //$NON-NLS-1$
				}

				PdfDictionary xobjRes = new PdfDictionary();

				String logicalName = (downButtonIcon.getStream().get("Name") != null) ? downButtonIcon.getStream().get("Name").getStringValue() : DEFAULT_XOBJECT_NAME; //$NON-NLS-1$ //$NON-NLS-2$
				xobjRes.put(logicalName, downButtonIcon.getStream().getReference());
				frmResources.put("XObject", xobjRes); //$NON-NLS-1$
			}

			ContentStream writer = new ContentStream();
			for (int c = 0; c < downAppearance.size(); c++) {
				downAppearance.get(c).write(writer);
			}

			formXObject.setData(writer.toBytes());
			PdfDictionary frmResources = (PdfDictionary) formXObject.get("Resources"); //$NON-NLS-1$
			// The caption checked here matches the one laid out for the down state: the normal
			// caption when neither an alternate caption nor a down icon is set, otherwise the
			// alternate caption.
			String downCaption = (PdfUtil.isEmpty((Object) alternateCaption) && downIcon == null) ? getCaption() : getAlternateCaption();
			if ((frmResources == null || frmResources.get("Font") == null) && getLayoutMode() != LAYOUT_ICON_ONLY && !PdfUtil.isEmpty((Object) downCaption)) { //$NON-NLS-1$
				// Add the font that we used to render this text
				buildAppearanceFont(formXObject);
			} else if ((frmResources != null && frmResources.get("Font") != null) && (getLayoutMode() == LAYOUT_ICON_ONLY || PdfUtil.isEmpty((Object) downCaption))) { //$NON-NLS-1$
				frmResources.remove("Font"); //$NON-NLS-1$
			}
		} else {
			appearanceDict.remove("D"); //$NON-NLS-1$
		}

		if (rolloverAppearance != null && rolloverAppearance.size() != 0) {
			PDFStream formXObject = createFormXObject();
			appearanceDict.putReference("R", formXObject); //$NON-NLS-1$
			formXObject.put("BBox", formBBox.copy()); //$NON-NLS-1$
			formXObject.put("Matrix", formMatrix.copy()); //$NON-NLS-1$

			if (rolloverIcon != null) {
				// Make sure we got a /Resources object in the form XObject
				PdfDictionary frmResources = (PdfDictionary) formXObject.get("Resources"); //$NON-NLS-1$
				if (frmResources == null) {
					frmResources = new PdfDictionary();
					formXObject.put("Resources", frmResources); //$NON-NLS-1$
				}

				PdfDictionary xobjRes = new PdfDictionary();

				String logicalName = (rolloverIcon.getStream().get("Name") != null) ? rolloverIcon.getStream().get("Name").getStringValue() : DEFAULT_XOBJECT_NAME; //$NON-NLS-1$ //$NON-NLS-2$
				xobjRes.put(logicalName, rolloverIcon.getStream().getReference());
				frmResources.put("XObject", xobjRes); //$NON-NLS-1$
			}

			ContentStream writer = new ContentStream();
			for (int c = 0; c < rolloverAppearance.size(); c++) {
				rolloverAppearance.get(c).write(writer);
			}

			formXObject.setData(writer.toBytes());
			PdfDictionary frmResources = (PdfDictionary) formXObject.get("Resources"); //$NON-NLS-1$
			// Rollover checks the rollover caption, matching the caption its layout drew.
			if ((frmResources == null || frmResources.get("Font") == null) && getLayoutMode() != LAYOUT_ICON_ONLY && !PdfUtil.isEmpty((Object) getRolloverCaption())) { //$NON-NLS-1$
				// Add the font that we used to render this text
				buildAppearanceFont(formXObject);
			} else if ((frmResources != null && frmResources.get("Font") != null) && (getLayoutMode() == LAYOUT_ICON_ONLY || PdfUtil.isEmpty((Object) getRolloverCaption()))) { //$NON-NLS-1$
				frmResources.remove("Font"); //$NON-NLS-1$
			}
		} else {
			appearanceDict.remove("R"); //$NON-NLS-1$
		}
	}

	/**
	 * Copies changes in the button appearance to the button states list
	 */
	private void updateStateContents(Vector<ContentCommand> normalAppearance, Vector<ContentCommand> downAppearance, Vector<ContentCommand> rolloverAppearance) {
		// Replaces the command list of each cached state form in place, so that drawing on screen
		// follows the new streams without reparsing them.
		Appearance champ = getAppearance();
		if (champ != null) {
			AppearanceForm stateAp = (AppearanceForm) champ.getNormal();
			List stateCon = null;
			if (stateAp != null) {
				stateCon = stateAp.getCommands();
				if (stateCon == null) {
					stateCon = new Vector<>();
				}
		
				stateCon.clear();
				PdfUtil.addAll(stateCon, normalAppearance, 0);
			}

			stateAp = (AppearanceForm) champ.getDown();
			// Down and rollover are skipped when they are the same object as the normal form;
			// otherwise the commands just put into the normal form would be replaced.
			if (stateAp != null && stateAp != champ.getNormal()) {
				stateCon = stateAp.getCommands();
				if (stateCon == null) {
					stateCon = new Vector<>();
				}
		
				stateCon.clear();
				PdfUtil.addAll(stateCon, downAppearance, 0);
			}

			stateAp = (AppearanceForm) champ.getRollover();
			if (stateAp != null && stateAp != champ.getNormal()) {
				stateCon = stateAp.getCommands();
				if (stateCon == null) {
					stateCon = new Vector<>();
				}
		
				stateCon.clear();
				PdfUtil.addAll(stateCon, rolloverAppearance, 0);
			}
		} else {
			// No appearance states yet: build them
			try {
				// Without cached states, they are loaded from the appearance dictionary just
				// written, and the dirty flag is cleared because the states now match it.
				setAppearance(CommentExporter.loadAppearance(getAppearanceDictionary(), getDocumentContext(), null));
				setAppearanceDirty(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void updateNormalAppearance() {

		try {
			// Re-runs buildAppearanceFont on each of the N, D and R entries that is a single
			// stream; an entry of any other type is left alone. AP is created if missing, and
			// exceptions are printed.
			PdfDictionary appearanceDict = (PdfDictionary) getDictionary().get("AP");  //$NON-NLS-1$
			if (appearanceDict == null) {
				appearanceDict = new PdfDictionary();
				getDictionary().put("AP", appearanceDict);  //$NON-NLS-1$
			}

			PdfObject normalAppearances = appearanceDict.get("N");  //$NON-NLS-1$
			if (normalAppearances != null && normalAppearances instanceof PDFStream) {
				if (normalAppearances != null && normalAppearances instanceof PDFStream) {
					buildAppearanceFont((PDFStream) normalAppearances);
				}
			}

			PdfObject downAppearances = appearanceDict.get("D");  //$NON-NLS-1$
			if (downAppearances != null && downAppearances instanceof PDFStream) {
				if (downAppearances != null && downAppearances instanceof PDFStream) {
					buildAppearanceFont((PDFStream) downAppearances);
				}
			}

			PdfObject rolloverAppearances = appearanceDict.get("R");  //$NON-NLS-1$
			if (rolloverAppearances != null && rolloverAppearances instanceof PDFStream) {
				if (rolloverAppearances != null && rolloverAppearances instanceof PDFStream) {
					buildAppearanceFont((PDFStream) rolloverAppearances);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getButtonType() {
		return LocalizedStrings.getString("PushButton"); //$NON-NLS-1$
	}
	
	@Override
	public XmlElement toXml() throws PDFException {
		XmlElement buttonElement = super.toXml();
		// Marks the serialized element as a push button on top of the attributes the superclass
		// writes.
		buttonElement.setAttribute("type", "pushbutton"); //$NON-NLS-1$ //$NON-NLS-2$

		return buttonElement;
	}

}
