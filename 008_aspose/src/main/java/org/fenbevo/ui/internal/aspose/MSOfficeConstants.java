/*
 * Declares shared int constants, grouped by prefix: wd values for paragraph alignment, styles,
 * underline, formats, color and note font size, and pp values for layouts, save formats, shapes
 * and alignment. Interface fields are implicitly public static final, so these compile-time
 * constants are inlined into the classes that use them.
 */
package org.fenbevo.ui.internal.aspose;

public interface MSOfficeConstants {

    int wdAlignParagraphLeft = 0;

    int wdAlignParagraphCenter = 1;

    int wdAlignParagraphRight = 2;

    int wdAlignParagraphJustify = 3;

    int wdStyleNormal = 0;

    int wdStyleTitle = 62;

    int wdStyleSubtitle = 74;

    int wdStyleHeading1 = 1;

    int wdStyleHeading2 = 2;

    int wdStyleHeading3 = 3;

    int wdStyleHeading4 = 4;

    int wdStyleHeading5 = 5;

    int wdStyleHeading6 = 6;

    int wdStyleHeading7 = 7;

    int wdStyleHeading8 = 8;

    int wdStyleHeading9 = 9;

    int wdStyleNoteHeading = 79;

    int wdUnderlineNone = 0;

    int wdUnderlineSingle = 1;

    int wdComplianceXMLDocument = 1;

    int wdFormatDocument = 10;

    int wdFormatXMLDocument = 20;

    int wdFormatRTF = 30;

    int wdFormatPDF = 40;

    /**
     * The literal has its high bit set, so this int is negative.
     */
    int wdColorAutomatic = 0xff000000;

    int wdNoteDefaultFontSize = 9;

    // ////////// PowerPoint //////////

    int ppLayoutTitle = 1;

    int ppLayoutText = 2;

    int ppSaveAsPresentation = 1;

    int ppSaveAsOpenXMLPresentation = 24;

    int ppShapeTitle = 0;

    int ppShapeBody = 1;

    /**
     * These repeat the wd alignment numbers 0 to 3, so a value alone cannot tell the two groups
     * apart.
     */
    int ppAlignLeft = 0;

    int ppAlignCenter = 1;

    int ppAlignRight = 2;

    int ppAlignJustify = 3;

}
