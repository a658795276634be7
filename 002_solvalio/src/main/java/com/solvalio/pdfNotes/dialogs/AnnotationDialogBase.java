/*
 * Shared controller logic for annotation property dialogs. It holds the panel, the annotation
 * being edited and the viewer. It loads the annotation's author, subject, dates, lock state and
 * layer into the panel, and it turns the user's edits back into attribute maps. The panel,
 * annotation and viewer must be set before the loading, enabling and collecting methods run,
 * because those methods read them. For rich text, loadTextAttributes fills the font controls from
 * the selected annotations and marks values that differ as mixed. collectTextChanges later writes
 * only the values that differ from the text and were not left mixed.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Polyline;
import com.solvalio.pdf.annotations.appearance.AnnotationHost;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.RichFontDocument;
import com.solvalio.pdf.annotations.appearance.StyleHelper;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.Messages;

import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * Implements ActionListener but leaves actionPerformed to subclasses. addListeners registers this
 * object on the OK and Cancel buttons, each with its own action command.
 */
public abstract class AnnotationDialogBase implements ActionListener{

	private BaseAnnotationDialog panel;
	private BaseAnnotation annotation;
	private PDFViewerBean viewer;
	
	/**
	 * Set to true by LockCheckListener. Nothing here resets it.
	 */
	protected boolean userChanged = false; // Has the user modified anything in the dialog?

	/**
	 * Extra first entry of the layer combo, used when the annotation's optional content is not a
	 * single layer.
	 */
	protected static final String zoomNoChange = LocalizedStrings.getString("ZoomNoChange"); //$NON-NLS-1$
	/**
	 * Combo entry meaning the annotation belongs to no layer. It is built from two localized
	 * strings joined by a hyphen.
	 */
	protected static final String layerNone = Messages.getString( "Layer" ) + '-' + LocalizedStrings.getString("None"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Action command strings that addListeners gives the Cancel and OK buttons, so actionPerformed
	 * can tell the two clicks apart.
	 */
	protected static final String cancelCommand = "Cancel"; //$NON-NLS-1$
	protected static final String okCommand = "Ok"; //$NON-NLS-1$
	
	/**
	 * The comment area also stays disabled when the annotation's contents are locked or the
	 * annotation is a dimension line, polyline or polygon. The other three fields follow only the
	 * enabled flag.
	 */
	public void setControlsEnabled(boolean enabled)
	{
		panel.getCommentArea().setEnabled( enabled && !isContentsLocked() && !isDimension() );
		panel.getCommentField().setEnabled( enabled );
		panel.getAuthorField().setEnabled( enabled );
		panel.getSubjectField().setEnabled( enabled );
	}
	
	public boolean isContentsLocked()
	{
		return annotation.isLockedContents();
	}
	
	/**
	 * True only for Line, Polyline and Polygon annotations whose intent is dimension. Every other
	 * annotation type returns false.
	 */
	public boolean isDimension() 
	{
		if ( annotation instanceof Line )
			return ((Line) annotation).isIntentDimension();
		if ( annotation instanceof Polyline )
			return ((Polyline) annotation).isIntentDimension();
		if ( annotation instanceof Polygon )
			return ((Polygon) annotation).isIntentDimension();
		
		return false;
	}
	
	/**
	 * Adds a Locked entry only when the checkbox differs from the annotation, so an unchanged lock
	 * state leaves the map untouched. For example, a locked annotation with the box cleared puts
	 * Locked=false.
	 */
	protected void collectLockChange( Map<String, Object> setAttrs )
	{
		if ( annotation.isLocked() != panel.getLockedCheckBox().isSelected() )
			setAttrs.put( "Locked", new Boolean(panel.getLockedCheckBox().isSelected()) ); //$NON-NLS-1$
	}
	
	/**
	 * Copies the annotation's stored values into the panel. It needs the viewer as well as the
	 * panel and annotation, because it ends with populateLayers.
	 */
	protected void loadFromAnnotation()
	{
		panel.getAuthorField().setText( annotation.getCreator());
		panel.getSubjectField().setText( annotation.getSubject());
		panel.populateHistory( annotation );
		panel.setModifiedDate( annotation.getModifiedDate() );
		// The creation date is shown only for deletable annotations that have one. Otherwise the
		// label text is cleared and both labels are hidden, so no date from an earlier annotation
		// remains on screen.
		if ( annotation.isDeletable()  && annotation.getCreationDate() != null ){
			panel.getCreationDateValueLabel().setText(BaseAnnotation.DATE_FORMAT.format( annotation.getCreationDate() ));
			panel.getCreationDateLabel().setVisible( true );
			panel.getCreationDateValueLabel().setVisible( true );  
		}else{
			panel.getCreationDateValueLabel().setText(null);
			panel.getCreationDateLabel().setVisible( false );
			panel.getCreationDateValueLabel().setVisible( false );
		}
		
		// If addListeners has already run, a change of selection here fires LockCheckListener,
		// which sets userChanged.
		panel.getLockedCheckBox().setSelected( annotation.isLocked() );

		populateLayers();
	}

	/**
	 * Fills the layer combo from the document's layers, puts layerNone first and selects the
	 * annotation's current layer. When the document has no layers, the combo and its label are
	 * hidden instead.
	 */
	protected void populateLayers()
	{
		
		Vector<Object> items = new Vector<Object>();
		// Assumes the viewer's document is a PdfResources; the cast fails otherwise.
		for(int i = 0; i < ((PdfResources) getViewer().getDocument()).getLayerCount(); i++){
			items.add(((PdfResources) getViewer().getDocument()).getLayer(i));
		}

		if (items.size() > 0)
		{
			items.add( 0, layerNone );

			// Selection rules: no optional content selects layerNone, and a single layer selects
			// that layer. In any other case zoomNoChange is added as a new first entry and
			// selected. For example, layers L0 and L1 with content spanning both give
			// [zoomNoChange, layerNone, L0, L1], with zoomNoChange selected.
			Object selection = null;
			VisibilityGroup content = getAnnotation().getOptionalContent();
			if (content == null)
				selection = layerNone;
			else
			{
				Layer layer = content.getSingleLayer();
				if (layer != null)
					selection = layer;
				else
				{
					items.add(0, zoomNoChange);
					selection = zoomNoChange;
				}
			}

			panel.getLayerComboBox().setModel( new DefaultComboBoxModel<Object>( items ));
			panel.getLayerComboBox().setSelectedItem( selection );
		} else
		{
			panel.getLayerComboBox().setVisible(false);
			panel.getLayerLabel().setVisible(false);
		}
	}

	/**
	 * OK follows the document's permission to modify annotations. The editing fields need both an
	 * unchecked Locked box and a modifiable annotation.
	 */
	protected void updateControls() {
		panel.getOkButton().setEnabled(PermissionChecks.checkModifyAnnots(getViewer().getDocument()));
		setControlsEnabled(!panel.getLockedCheckBox().isSelected() && PermissionChecks.isAnnotationModifiable(getAnnotation(), getViewer().getDocument()));
	}

	public void setPanel(BaseAnnotationDialog tsp) {
		this.panel = tsp;
	}

	/**
	 * @return the panel
	 */
	public BaseAnnotationDialog getPanel() {
		return panel;
	}

	/**
	 * The controllers name the panel their dialog.
	 */
	public void setDialog(BaseAnnotationDialog dialog) {
		setPanel(dialog);
	}

	/**
	 * Returns the same panel field as getPanel.
	 */
	public BaseAnnotationDialog getDialog() {
		return panel;
	}

	/**
	 * @param annotation the annotation to set
	 */
	public void setAnnotation(BaseAnnotation annotation) {
		this.annotation = annotation;
	}

	/**
	 * @return the annotation
	 */
	public BaseAnnotation getAnnotation() {
		return annotation;
	}

	/**
	 * @param viewer the viewer to set
	 */
	public void setViewer(PDFViewerBean viewer) {
		this.viewer = viewer;
	}

	/**
	 * @return the viewer
	 */
	public PDFViewerBean getViewer() {
		return viewer;
	}
	
	/**
	 * Both buttons send their clicks to this object, which tells them apart by action command. The
	 * lock box gets a LockCheckListener, so toggling it enables or disables the fields at once.
	 */
	protected void addListeners(){
		getPanel().getCancelButton().setActionCommand(cancelCommand);
		getPanel().getCancelButton().addActionListener(this);
		
		getPanel().getOkButton().setActionCommand(okCommand);
		getPanel().getOkButton().addActionListener(this);
		
		getPanel().getLockedCheckBox().addItemListener(new LockCheckListener());
	}

	/**
	 * Used by LockCheckListener. Unlike updateControls, it does not consult the Locked box.
	 */
	protected boolean canApplyChanges() {
		return PermissionChecks.isAnnotationModifiable(getAnnotation(), getViewer().getDocument());
	}
	
	/**
	 * Any toggle of the Locked box, whether by the user or by code, marks the dialog as changed.
	 * It enables the fields only when the box is clear and the annotation is modifiable.
	 */
	public class LockCheckListener implements ItemListener {
		
		@Override
		public void itemStateChanged( ItemEvent e ){
			userChanged=true;
			setControlsEnabled( ( (!panel.getLockedCheckBox().isSelected()) && canApplyChanges() ) );
		}
	}

	
	/**
	 * Collects the text attributes changed in the dialog into the map and applies them to the text pane.
	 */
	void collectTextChanges( Map<String, Object> map, EditableTextPane txp ){

		// The baseline is the character attributes at the start of the document, so only the first
		// run's style is compared. Each setting goes into the map and into newAS only when it
		// differs from that baseline. The panel must be an AnnotationPropertiesDialog.
		AttributeSet origAS =((RichFontDocument) txp.getDocument() ).getCharacterElement( txp.getDocument().getStartPosition().getOffset()).getAttributes();
		SimpleAttributeSet newAS= new SimpleAttributeSet();

		String fontFamily = ( String ) ((AnnotationPropertiesDialog) getPanel()).getFontCombo().getSelectedItem();
		// A null font selection means the selected annotations use different fonts (see
		// loadTextAttributes), so it is skipped. Highlighted style buttons below are skipped the
		// same way, so mixed values survive unchanged.
		if ( fontFamily != null && !PdfUtil.equalStrings( fontFamily, StyleConstants.getFontFamily(origAS) ) ){
			map.put( "FontFamily", fontFamily ); //$NON-NLS-1$
			StyleConstants.setFontFamily( newAS, fontFamily );
		}
		
		boolean bold =( (AnnotationPropertiesDialog) getPanel() ).getBoldButton().isSelected();
		if ( !( (AnnotationPropertiesDialog) getPanel()).getBoldButton().isHighlighted() && bold!=StyleConstants.isBold(origAS) ){
			map.put( "FontBold", bold ); //$NON-NLS-1$
			StyleConstants.setBold( newAS, bold );
		}

		boolean italic = ( (AnnotationPropertiesDialog) getPanel()).getItalicButton().isSelected();
		if ( !((AnnotationPropertiesDialog) getPanel()).getItalicButton().isHighlighted() && italic!= StyleConstants.isItalic(origAS)){
			map.put( "FontItalic", italic ); //$NON-NLS-1$
			StyleConstants.setItalic( newAS, italic );
		}
		
		// Size combo items are Floats. For example, a baseline of 12 with 14.0 selected puts
		// FontSize=14.0.
		Float fontSize = (Float) ( ((AnnotationPropertiesDialog) getPanel()).getSizeCombo().getSelectedItem() );
		if ( fontSize != null && fontSize.floatValue() != StyleHelper.getFontSize( origAS ) ){
			map.put( "FontSize", fontSize ); //$NON-NLS-1$
			StyleHelper.setFontSize( newAS, fontSize.floatValue() );
		}

		boolean underline=((AnnotationPropertiesDialog) getPanel()).getUnderlineButton().isSelected();
		if ( !((AnnotationPropertiesDialog) getPanel()).getUnderlineButton().isHighlighted() && underline!= StyleConstants.isUnderline(origAS)){
			map.put( "Underline", new Boolean(underline)); //$NON-NLS-1$
			StyleConstants.setUnderline( newAS, underline );
		}
		
		boolean strikeThrough = ((AnnotationPropertiesDialog) getPanel()).getStrikeButton().isSelected();
		if ( !((AnnotationPropertiesDialog) getPanel()).getStrikeButton().isHighlighted() && strikeThrough != StyleConstants.isStrikeThrough(origAS)){
			map.put( "Strikethrough",new Boolean(strikeThrough) ); //$NON-NLS-1$
			StyleConstants.setStrikeThrough( newAS, strikeThrough );
		}

		// A mixed colour button is skipped. Otherwise PdfUtil.equalObjects compares the chosen
		// colour with the baseline foreground.
		if ( !((AnnotationPropertiesDialog) getPanel()).getTextColorButton().isMixed() && !PdfUtil.equalObjects( ((AnnotationPropertiesDialog) getPanel()).getTextColorButton().getColor(),StyleConstants.getForeground(origAS ) ) ){
			map.put( "TextColor", ((AnnotationPropertiesDialog) getPanel()).getTextColorButton().getColor() ); //$NON-NLS-1$
			StyleConstants.setForeground( newAS, ((AnnotationPropertiesDialog) getPanel()).getTextColorButton().getColor() );
		}				
		
		// Alignment is collected only when the panel also offers the alignment combos.
		if (getPanel() instanceof PropertiesDialogControls){
			Integer n=(Integer) ( (PropertiesDialogControls)getPanel()).getHorizontalAlignCombo().getSelectedItem();
			// Combo values 0, 1 and 2 are Swing's left, center and right alignment constants, so
			// they pass straight to setAlignment.
			if (n!= null && StyleConstants.getAlignment(origAS )!= n.intValue()  ){
				map.put( "AlignHoriz", n ); //$NON-NLS-1$
				StyleConstants.setAlignment( newAS, n );
			}
			n=(Integer) ( (PropertiesDialogControls)getPanel()).getVerticalAlignCombo().getSelectedItem();
			RichFontDocument rfd = (RichFontDocument) txp.getDocument();
			// Vertical alignment is stored as a document property, not a character attribute. A
			// missing or unknown value maps to 0 (top), middle maps to 1 and bottom maps to 2.
			int currentVAlign=0;
			Object o= rfd.getProperty( "text-valign" ); //$NON-NLS-1$
			
			if (o != null){
				String s = (String)o;
				if (s.equals( "middle" )) //$NON-NLS-1$
					currentVAlign=1;
				else if (s.equals( "bottom" )) //$NON-NLS-1$
					currentVAlign=2;
			} 
			// For example, a stored bottom (2) with Middle (1) selected puts AlignVert=1 and
			// writes middle back to the property. The default of top covers any value outside 0 to
			// 2.
			if (n != null && currentVAlign != n.intValue() ){
				map.put( "AlignVert", n ); //$NON-NLS-1$
				
				String s= "top"; //$NON-NLS-1$
				
				switch (n){
				case 0: s= "top"; break; //$NON-NLS-1$
				case 1: s= "middle"; break; //$NON-NLS-1$
				case 2: s= "bottom"; break; //$NON-NLS-1$
				}
				
				rfd.putProperty( "text-valign", s);//$NON-NLS-1$
			}
		}				

		// Applies only the changed attributes, so untouched ones keep whatever each run of text
		// already has.
		applyAttributes( txp, newAS );
	}
	
	/**
	 * Applies the attributes to the selected text, or to the whole document when the pane is not
	 * being edited or all of its text is selected, and adds them to the input attributes.
	 */
	protected final void applyAttributes( EditableTextPane txp, AttributeSet attrs ){
		// When the pane has not been edited, or the selection covers the document's whole length,
		// the range widens to the whole document and paragraph attributes are set there too.
		// Otherwise only the selection changes. For example, length 10 with 0..10 selected styles
		// all the text, while 2..5 styles just three characters.
		int ss= txp.getSelectionStart();
		int se= txp.getSelectionEnd();
		StyledDocument doc= (StyledDocument)txp.getDocument();
		if (!txp.isDirty() || doc.getLength()==se-ss){
			ss=doc.getStartPosition().getOffset();
			se=doc.getEndPosition().getOffset();	
			doc.setParagraphAttributes( ss, se-ss, attrs, false );
		}
		
		// An empty selection changes no characters, but the input attributes below still change,
		// so the next typed text uses the new style.
		if ( ss!=se ) 
				doc.setCharacterAttributes( ss, se-ss, attrs, false );
		
		( (StyledEditorKit) txp.getEditorKit()).getInputAttributes().addAttributes( attrs );
	}

	/**
	 * @param tap List of annotations that are selected.
	 * 
	 * Loads text attributes from the annotation into the dialog controls.
	 */
	void loadTextAttributes(Vector<MarkupComponent> tap) {

		// tap must hold at least one annotation. AnnotationMerger supplies the keys whose values
		// differ across tap, and every value shown comes from the start of the first annotation's
		// text.
		Vector<Object> lsd = AnnotationMerger .getListStyleDifferences(tap);

		EditableTextPane txp = tap.get(0).getTextPane();
		AttributeSet as = ((RichFontDocument) txp.getDocument() ).getCharacterElement( txp.getDocument().getStartPosition().getOffset()).getAttributes();


		((AnnotationPropertiesDialog) getPanel()).getSizeCombo().setSelectedItem( lsd.contains( "FontSize" ) ? null : new Float( StyleHelper.getFontSize(as))); //$NON-NLS-1$
		
		// A value that differs shows as a null combo selection, a highlighted button or a mixed
		// colour button, which collectTextChanges then skips. A value that agrees clears that
		// state.
		if (lsd.contains( "FontBold" )) //$NON-NLS-1$
			((AnnotationPropertiesDialog) getPanel()).getBoldButton().setHighlighted(true);
		else{
			((AnnotationPropertiesDialog) getPanel()).getBoldButton().setSelected( StyleConstants.isBold(as) );
			((AnnotationPropertiesDialog) getPanel()).getBoldButton().setHighlighted(false);
		}

		if (lsd.contains( "FontItalic" )) //$NON-NLS-1$
			((AnnotationPropertiesDialog) getPanel()).getItalicButton().setHighlighted(true);
		else{
			((AnnotationPropertiesDialog) getPanel()).getItalicButton().setSelected( StyleConstants.isItalic(as) );
			((AnnotationPropertiesDialog) getPanel()).getItalicButton().setHighlighted(false);
		}
		
		if (lsd.contains( AnnotationHost.fontKey ))
			((AnnotationPropertiesDialog) getPanel()).getFontCombo().setSelectedItem( null);
		else
			((AnnotationPropertiesDialog) getPanel()).getFontCombo().setSelectedItem( StyleConstants.getFontFamily( as ));

		if (lsd.contains( "Underline" )) //$NON-NLS-1$
			((AnnotationPropertiesDialog) getPanel()).getUnderlineButton().setHighlighted(true);
		else{
			((AnnotationPropertiesDialog) getPanel()).getUnderlineButton().setSelected( StyleConstants.isUnderline(as) );
			((AnnotationPropertiesDialog) getPanel()).getUnderlineButton().setHighlighted(false);
		}

		if (lsd.contains( "Strikethrough" )) //$NON-NLS-1$
			((AnnotationPropertiesDialog) getPanel()).getStrikeButton().setHighlighted(true);
		else{
			((AnnotationPropertiesDialog) getPanel()).getStrikeButton().setSelected( StyleConstants.isStrikeThrough(as) );
			((AnnotationPropertiesDialog) getPanel()).getStrikeButton().setHighlighted(false);
		}

		if (lsd.contains( AnnotationHost.textColorKey ))
			((AnnotationPropertiesDialog) getPanel()).getTextColorButton().setMixed(true);
		else{
			((AnnotationPropertiesDialog) getPanel()).getTextColorButton().setColor(StyleConstants.getForeground(as));
			((AnnotationPropertiesDialog) getPanel()).getTextColorButton().setMixed(false);
		}

		if (getPanel() instanceof PropertiesDialogControls){
			if (lsd.contains( AnnotationHost.alignHorizontalKey ))
				((PropertiesDialogControls) getPanel()).getHorizontalAlignCombo().setSelectedItem( null);
			else 
				((PropertiesDialogControls) getPanel()).getHorizontalAlignCombo().setSelectedItem( new Integer (StyleConstants.getAlignment( as)));
			
			// Reads the first pane's text-valign property. Anything other than middle or bottom,
			// including a missing or empty value, shows as 0 (top).
			if (lsd.contains( AnnotationHost.alignVerticalKey ))
				((PropertiesDialogControls) getPanel()).getVerticalAlignCombo().setSelectedItem( null);
			else{
				RichFontDocument rfd = (RichFontDocument) txp.getDocument();

				boolean vAlignSelected=false;
				Object o= rfd.getProperty( "text-valign" ); //$NON-NLS-1$
				if (o != null && o instanceof String){
					String s = (String)o;
					if (!s.isEmpty()){
						if (s.equals( "middle")){
							((PropertiesDialogControls) getPanel()).getVerticalAlignCombo().setSelectedItem( new Integer (1));
							vAlignSelected=true;
						}else if (s.equals( "bottom")){
							((PropertiesDialogControls) getPanel()).getVerticalAlignCombo().setSelectedItem( new Integer (2));
							vAlignSelected=true;
						}
					}
				} 

				if (!vAlignSelected) 
					((PropertiesDialogControls) getPanel()).getVerticalAlignCombo().setSelectedItem( new Integer (0));
			} 
		} 
	}
	
}
