/*
 * Integer values grouped under comments naming the Word, PowerPoint and Office enumerations they
 * belong to. Interface fields are implicitly public static final, so these compile-time constants
 * are copied into the classes that use them, and those classes must be recompiled after a value
 * here changes.
 */
package org.fenbevo.ui.internal.exports.msoffice;

public interface MSOfficeConstants {

    // Word.WdParagraphAlignment
    int wdAlignParagraphLeft = 0;

    int wdAlignParagraphCenter = 1;

    int wdAlignParagraphRight = 2;

    int wdAlignParagraphJustify = 3;

    // Word.WdBuiltinStyle
    int wdStyleNormal = -1;

    /**
     * Word built-in styles are negative and headings count down, from Heading1 at -2 to Heading4
     * at -5.
     */
    int wdStyleHeading1 = -2;

    int wdStyleHeading2 = -3;

    int wdStyleHeading3 = -4;

    int wdStyleHeading4 = -5;

    int wdStyleTitle = -63;

    int wdStyleSubtitle = -75;

    int wdStyleNoteHeading = -80;

    int wdExtend = 1;

    /**
     * Declared long although 9999998 fits in an int, so assigning it to an int needs a cast.
     */
    long wdToggle = 9999998L;

    // Word.WDSaveFormat
    int wdFormatDocument = 0;

    int wdFormatXMLDocument = 12;

    // Word.WdColor
    int wdColorAutomatic = -16777216;

    // PowerPoint.PpSlideLayout
    int ppLayoutMixed = -2;

    /**
     * Apart from ppLayoutMixed at -2, the layouts run from 1 to 31 without gaps.
     */
    int ppLayoutTitle = 1;

    int ppLayoutText = 2;

    int ppLayoutTwoColumnText = 3;

    int ppLayoutTable = 4;

    int ppLayoutTextAndChart = 5;

    int ppLayoutChartAndText = 6;

    int ppLayoutOrgchart = 7;

    int ppLayoutChart = 8;

    int ppLayoutTextAndClipart = 9;

    int ppLayoutClipartAndText = 10;

    int ppLayoutTitleOnly = 11;

    int ppLayoutBlank = 12;

    int ppLayoutTextAndObject = 13;

    int ppLayoutObjectAndText = 14;

    int ppLayoutLargeObject = 15;

    int ppLayoutObject = 16;

    int ppLayoutTextAndMediaClip = 17;

    int ppLayoutMediaClipAndText = 18;

    int ppLayoutObjectOverText = 19;

    int ppLayoutTextOverObject = 20;

    int ppLayoutTextAndTwoObjects = 21;

    int ppLayoutTwoObjectsAndText = 22;

    int ppLayoutTwoObjectsOverText = 23;

    int ppLayoutFourObjects = 24;

    int ppLayoutVerticalText = 25;

    int ppLayoutClipArtAndVerticalText = 26;

    int ppLayoutVerticalTitleAndText = 27;

    int ppLayoutVerticalTitleAndTextOverChart = 28;

    int ppLayoutTwoObjects = 29;

    int ppLayoutObjectAndTwoObjects = 30;

    int ppLayoutTwoObjectsAndObject = 31;

    // PowerPoint.PpParagraphAlignment
    int ppAlignLeft = 1;

    /**
     * PowerPoint alignments start at 1 where Word's start at 0, so center is 2 here but 1 above;
     * the two sets are not interchangeable.
     */
    int ppAlignCenter = 2;

    int ppAlignRight = 3;

    int ppAlignJustify = 4;

    int ppAlignDistribute = 5;

    int ppAlignThaiDistribute = 6;

    int ppAlignJustifyLow = 7;

    // PowerPoint.PpWindowState
    int ppWindowNormal = 1;

    int ppWindowMinimized = 2;

    int ppWindowMaximized = 3;

    // PowerPoint.PpSaveAsFileType
    int ppSaveAsPresentation = 1;

    int ppSaveAsOpenXMLPresentation = 24;

    // PowerPoint.PpSlideShowPointerType
    int ppForeground = 2;

    // PowerPoint.PpEntryEffect
    int ppMouseClick = 1;

    // Office.MsoTextOrientation
    int msoTextOrientationHorizontal = 1;

    int msoTextOrientationVerticalFarEast = 4;

    // Office.MSOTriState
    int msoFalse = 0;

    /**
     * True is -1, not 1, so test against msoTrue rather than against 1.
     */
    int msoTrue = -1;

    // Office.Etc.
    int msoShapeRectangle = 1;

}
