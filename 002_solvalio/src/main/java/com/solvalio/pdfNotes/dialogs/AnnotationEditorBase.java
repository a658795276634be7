/*
 * Adds a rich-text pane to the shared dialog logic, along with helpers for the font controls of an
 * AnnotationPropertiesDialog panel. The helpers read the size, build a font descriptor string,
 * push a FontInfo back into the controls and fill the two alignment combos. The font helpers need
 * the panel to be an AnnotationPropertiesDialog, and populateAlignmentCombos needs a
 * PropertiesDialogControls.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.Font;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.print.LabelRenderer;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;

public abstract class AnnotationEditorBase extends AnnotationDialogBase
{
	private EditableTextPane textPane;
	
	public void setTextPane(EditableTextPane te)
	{
		textPane = te;
	}
	
	public EditableTextPane getTextPane()
	{
		return textPane;
	}

	/**
	 * A blank size selection falls back to 12. Otherwise PdfUtil.toFloat converts the selected
	 * item.
	 */
	float getFontSize()
	{
		return PdfUtil.isBlank( ((AnnotationPropertiesDialog) getPanel()).getSizeCombo().getSelectedItem() ) ? 12 : PdfUtil.toFloat( ((AnnotationPropertiesDialog) getPanel()).getSizeCombo().getSelectedItem() );
	}
	
	String getFontDescriptor()
	{
		String fontFamily = (String) ((AnnotationPropertiesDialog) getPanel()).getFontCombo().getSelectedItem();
		// Style bits follow java.awt.Font: bold alone gives 1, italic alone gives 2 and both give
		// 3. The family is null when no font is selected.
		int fontStyle = 0;

		if( ((AnnotationPropertiesDialog) getPanel()).getBoldButton().isSelected() )
			fontStyle |= Font.BOLD;

		if( ((AnnotationPropertiesDialog) getPanel()).getItalicButton().isSelected() )
			fontStyle |= Font.ITALIC;

		float fontSize = getFontSize();

		return new FontInfo( fontFamily, fontStyle, fontSize, Font.TRUETYPE_FONT ).getFullName();
	}

	/**
	 * Sets every font control from the FontInfo, and sets the underline and strike buttons from
	 * the two flags passed in.
	 */
	void applyFontSettings( FontInfo fi, boolean bUnderline, boolean bStrike )
	{
		((AnnotationPropertiesDialog) getPanel()).getSizeCombo().setSelectedItem( new Float( fi.getSize() ) );
		((AnnotationPropertiesDialog) getPanel()).getFontCombo().setSelectedItem( fi.getFamilyName() );
		((AnnotationPropertiesDialog) getPanel()).getBoldButton().setSelected( fi.getBold() );
		((AnnotationPropertiesDialog) getPanel()).getItalicButton().setSelected( fi.getItalic() );
		((AnnotationPropertiesDialog) getPanel()).getUnderlineButton().setSelected( bUnderline );
		((AnnotationPropertiesDialog) getPanel()).getStrikeButton().setSelected( bStrike );
	}
	
	/**
	 * Both combos hold the Integers 0, 1 and 2, with localized labels drawn by LabelRenderer.
	 * collectTextChanges and loadTextAttributes compare and store these values: left, center and
	 * right for horizontal, and top, middle and bottom for vertical.
	 */
	void populateAlignmentCombos(){
		{
			Vector<Number> values = new Vector<Number>();
			values.add( new Integer( 0 ) );
			values.add( new Integer( 1 ) );
			values.add( new Integer( 2 ) );
	
			Vector<String> labels = new Vector<String>();
			labels.add( LocalizedStrings.getString("Left")); //$NON-NLS-1$
			labels.add( Messages.getString( "Center" ) ); //$NON-NLS-1$
			labels.add( LocalizedStrings.getString("Right")); //$NON-NLS-1$
	
			((PropertiesDialogControls) getPanel()).getHorizontalAlignCombo().setModel( new DefaultComboBoxModel<Number>( values ) );
			((PropertiesDialogControls) getPanel()).getHorizontalAlignCombo().setRenderer( new LabelRenderer(values, labels) );
		}
	
		{
			Vector<Number> values = new Vector<Number>();
			values.add( new Integer( 0 ) );
			values.add( new Integer( 1 ) );
			values.add( new Integer( 2 ) );
	
			Vector<String> labels = new Vector<String>();
			labels.add( Messages.getString( "Top" ) ); //$NON-NLS-1$
			labels.add( Messages.getString( "Middle" ) ); //$NON-NLS-1$
			labels.add( Messages.getString( "Bottom" ) ); //$NON-NLS-1$
	
			((PropertiesDialogControls) getPanel()).getVerticalAlignCombo().setModel( new DefaultComboBoxModel<Number>( values ) );
			((PropertiesDialogControls) getPanel()).getVerticalAlignCombo().setRenderer( new LabelRenderer(values, labels) );
		}

	}

}
