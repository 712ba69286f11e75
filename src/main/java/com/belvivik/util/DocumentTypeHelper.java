/*
 * Classifies a file by its extension into a fine-grained DocumentType, then derives from that type
 * a coarse server category, an icon drawable, a default extension and a display label. Every
 * lookup by name starts in EXTENSION_MAP, a static table with lower-case keys that the static
 * initializer fills once. getDocumentTypeByExtension keeps only the text after the last dot and
 * returns Unknown instead of null, so its result can go straight into the other methods. The
 * remaining methods are independent switch tables keyed by the enum and keep no state of their
 * own. The icon lookup accepts null; the server-type, default-extension and description switches
 * need a non-null type.
 */
package com.belvivik.util;

import android.text.TextUtils;

import com.belvivik.sdk.R;

import java.util.Map;
import java.util.TreeMap;

/**
 * Every member is static and works only from its arguments plus the static extension table, so
 * callers use the class without creating an instance.
 */
public class DocumentTypeHelper {

    /**
     * Fine-grained file kinds used for icons, default extensions and descriptions. They are
     * separate from com.belvivik.enumeration.DocumentType, which getServerDocumentType reduces them
     * to. A new constant needs a case in every switch below. Otherwise it falls through to
     * UNKNOWN, the generic icon, an empty default extension or an empty description.
     */
    public enum DocumentType {
        /**
         * Fallback result of getDocumentTypeByExtension for null, empty or unmapped input; no key
         * in EXTENSION_MAP maps to it. The server mapping turns it into UNKNOWN, the icon lookup
         * into the generic file drawable, and getDefaultExtension into an empty string.
         */
        Unknown,

        /**
         * Covers the Word templates (dot, dotm, dotx) as well as documents, so a template gets the
         * same icon, label and WORD server type as a docx.
         */
        Word,
        /**
         * Reached from ten keys covering workbooks, add-ins, macro files and csv;
         * getDefaultExtension answers xlsx for all of them.
         */
        Excel,
        PowerPoint,
        Access,

        Outlook,
        Entourage,
        OneNote,
        Project,
        Publisher,
        Visio,

        AfterEffects,
        Audition,
        Dreamweaver,
        Fireworks,
        Flash,
        Illustrator,
        LightRoom,
        Photoshop,

        /**
         * Kept apart from Word so it has its own icon and label, yet getServerDocumentType folds
         * it into WORD together with Word.
         */
        RTF,

        // Text containers
        Text,

        /**
         * Grouped with XML and HTML on the server side, but the icon switch has no case for it, so
         * it is drawn with the generic file drawable.
         */
        XAML,
        HTML,
        XML,

        JavaScript,
        Java,
        CSharp,
        C,
        CPP,
        CHeader,
        BatchScript,
        ShellScript,
        PythonScript,
        PerlScript,

        /**
         * Reached from both the pdf and fpdf keys; getDefaultExtension returns pdf for it.
         */
        PDF,
        PostScript,
        Tex, // Tetex
        DVI,
        /**
         * Listed among the print formats here, but getServerDocumentType classes it as IMAGE,
         * while PostScript and Tex go to TEXT and DVI falls to UNKNOWN.
         */
        EPS,

        // Images
        JPEG,
        PNG,
        SVG,
        GIF,
        TIFF,
        BMP,
        ICO,
        /**
         * Stands for 41 camera raw keys in the table, so they share one label, one IMAGE server
         * type and the default extension raw.
         */
        RAW,
        PICT,
        SGI,
        CUR,

        AVI,
        /**
         * Receives mp4, mpeg, mov, 3gp, 3g2, m4v and m2v, while MPG is reached from mpg alone;
         * both give VIDEO on the server side but keep separate icons and labels.
         */
        MPEG,
        MPG,
        WMV,

        WAV,

        ZIP,
        RAR,
        SevenZip,
        TAR,
        GZIP,
        BZ2,
        JAR,
        /**
         * ISO, IMG and DMG have keys, default extensions and labels, but no case in
         * getServerDocumentType or in the icon switch, so they end up as UNKNOWN on the server
         * side and with the generic file drawable.
         */
        ISO,
        IMG,
        DMG,

        /**
         * Executable and SharedLibrary map to EXECUTABLE on the server side but have no icon case,
         * so they show the generic file drawable.
         */
        Executable,
        SharedLibrary,

        AAC,
        MP3,
        OGG,
        WMA,

        /**
         * Joins Outlook and Entourage in the server MAIL category, though unlike those two it has
         * no icon case.
         */
        MSG,
    }

    /**
     * Extension-to-type table read by getDocumentTypeByExtension. As a TreeMap with natural String
     * ordering it compares keys case-sensitively, so every key is written in lower case and
     * lookups must pass lower-case text. It is filled once during class initialization and this
     * class never changes it afterwards; putting the same key twice would silently replace the
     * earlier type.
     */
    private static Map<String, DocumentType> EXTENSION_MAP = new TreeMap<>();

    static {
        // Documents
        EXTENSION_MAP.put("dot", DocumentType.Word);
        EXTENSION_MAP.put("dotm", DocumentType.Word);
        EXTENSION_MAP.put("dotx", DocumentType.Word);
        EXTENSION_MAP.put("doc", DocumentType.Word);
        EXTENSION_MAP.put("docm", DocumentType.Word);
        EXTENSION_MAP.put("docx", DocumentType.Word);

        // Document, Spreadsheets
        EXTENSION_MAP.put("xl", DocumentType.Excel);
        EXTENSION_MAP.put("xlm", DocumentType.Excel);
        EXTENSION_MAP.put("xla", DocumentType.Excel);
        EXTENSION_MAP.put("xlam", DocumentType.Excel);
        EXTENSION_MAP.put("xls", DocumentType.Excel);
        EXTENSION_MAP.put("xlsb", DocumentType.Excel);
        EXTENSION_MAP.put("xlsm", DocumentType.Excel);
        EXTENSION_MAP.put("xlsx", DocumentType.Excel);
        EXTENSION_MAP.put("xlw", DocumentType.Excel);
        // csv is classed as a spreadsheet here, which decides both its Excel icon and its
        // SPREADSHEET server type rather than TEXT.
        EXTENSION_MAP.put("csv", DocumentType.Excel);

        // Document, Presentations
        EXTENSION_MAP.put("ppt", DocumentType.PowerPoint);
        EXTENSION_MAP.put("pptx", DocumentType.PowerPoint);
        EXTENSION_MAP.put("pptm", DocumentType.PowerPoint);
        // pa is stored as PowerPoint like the ppt, pot, pps and sld families, so any of these
        // twelve keys yields PRESENTATION on the server side.
        EXTENSION_MAP.put("pa", DocumentType.PowerPoint);
        EXTENSION_MAP.put("pot", DocumentType.PowerPoint);
        EXTENSION_MAP.put("potm", DocumentType.PowerPoint);
        EXTENSION_MAP.put("potx", DocumentType.PowerPoint);
        EXTENSION_MAP.put("pps", DocumentType.PowerPoint);
        EXTENSION_MAP.put("ppsm", DocumentType.PowerPoint);
        EXTENSION_MAP.put("ppsx", DocumentType.PowerPoint);
        EXTENSION_MAP.put("sldm", DocumentType.PowerPoint);
        EXTENSION_MAP.put("sldx", DocumentType.PowerPoint);

        // Document, Other Microsoft Office Applications
        EXTENSION_MAP.put("vsd", DocumentType.Visio);
        EXTENSION_MAP.put("vss", DocumentType.Visio);
        EXTENSION_MAP.put("vst", DocumentType.Visio);
        EXTENSION_MAP.put("vdx", DocumentType.Visio);
        EXTENSION_MAP.put("vsx", DocumentType.Visio);
        EXTENSION_MAP.put("vtx", DocumentType.Visio);
        EXTENSION_MAP.put("vsdx", DocumentType.Visio);
        EXTENSION_MAP.put("vsdm", DocumentType.Visio);
        EXTENSION_MAP.put("vssx", DocumentType.Visio);
        EXTENSION_MAP.put("vssm", DocumentType.Visio);
        EXTENSION_MAP.put("vstx", DocumentType.Visio);
        EXTENSION_MAP.put("vstm", DocumentType.Visio);

        // Document, Plain Text File Formats
        EXTENSION_MAP.put("txt", DocumentType.Text);

        // Document, Rich Text
        EXTENSION_MAP.put("rtf", DocumentType.RTF);

        // Document, Source
        EXTENSION_MAP.put("bat", DocumentType.BatchScript);
        // Both sh and bash resolve to ShellScript, whose default extension is sh.
        EXTENSION_MAP.put("sh", DocumentType.ShellScript);
        EXTENSION_MAP.put("bash", DocumentType.ShellScript);
        EXTENSION_MAP.put("py", DocumentType.PythonScript);
        EXTENSION_MAP.put("pl", DocumentType.PerlScript);

        EXTENSION_MAP.put("js", DocumentType.JavaScript);

        // Document, Other and Unknown Document Types
        EXTENSION_MAP.put("tex", DocumentType.Tex);
        EXTENSION_MAP.put("dvi", DocumentType.DVI);
        EXTENSION_MAP.put("eps", DocumentType.EPS);
        EXTENSION_MAP.put("pdf", DocumentType.PDF);
        // fpdf is treated exactly like pdf, so such files get the PDF icon, label and server type.
        EXTENSION_MAP.put("fpdf", DocumentType.PDF);
        EXTENSION_MAP.put("ps", DocumentType.PostScript);

        // Image, Raster Image File Formats
        EXTENSION_MAP.put("jpg", DocumentType.JPEG);
        EXTENSION_MAP.put("jpeg", DocumentType.JPEG);
        // jp2, jif and jng share the JPEG constant, so they show the jpg drawable and the JPEG
        // Image label.
        EXTENSION_MAP.put("jp2", DocumentType.JPEG);
        EXTENSION_MAP.put("jif", DocumentType.JPEG);
        EXTENSION_MAP.put("jng", DocumentType.JPEG);

        EXTENSION_MAP.put("png", DocumentType.PNG);
        // SVG has a label and the IMAGE server type but no icon case, so it shows the generic file
        // drawable.
        EXTENSION_MAP.put("svg", DocumentType.SVG);
        EXTENSION_MAP.put("gif", DocumentType.GIF);

        // Both TIFF spellings lead to one constant; getDefaultExtension answers the shorter tif.
        EXTENSION_MAP.put("tif", DocumentType.TIFF);
        EXTENSION_MAP.put("tiff", DocumentType.TIFF);

        EXTENSION_MAP.put("bmp", DocumentType.BMP);

        EXTENSION_MAP.put("ico", DocumentType.ICO);

        // Image, Other Image File Formats
        EXTENSION_MAP.put("bay", DocumentType.RAW);
        EXTENSION_MAP.put("bmq", DocumentType.RAW);
        EXTENSION_MAP.put("cr2", DocumentType.RAW);
        EXTENSION_MAP.put("crw", DocumentType.RAW);
        EXTENSION_MAP.put("cs1", DocumentType.RAW);
        EXTENSION_MAP.put("dc2", DocumentType.RAW);
        EXTENSION_MAP.put("dcr", DocumentType.RAW);
        EXTENSION_MAP.put("dng", DocumentType.RAW);
        EXTENSION_MAP.put("erf", DocumentType.RAW);
        EXTENSION_MAP.put("fff", DocumentType.RAW);
        EXTENSION_MAP.put("hdr", DocumentType.RAW);
        EXTENSION_MAP.put("k25", DocumentType.RAW);
        EXTENSION_MAP.put("kdc", DocumentType.RAW);
        EXTENSION_MAP.put("mdc", DocumentType.RAW);
        EXTENSION_MAP.put("mos", DocumentType.RAW);
        EXTENSION_MAP.put("mrw", DocumentType.RAW);
        EXTENSION_MAP.put("nef", DocumentType.RAW);
        EXTENSION_MAP.put("orf", DocumentType.RAW);
        EXTENSION_MAP.put("pef", DocumentType.RAW);
        EXTENSION_MAP.put("pxn", DocumentType.RAW);
        EXTENSION_MAP.put("raf", DocumentType.RAW);
        EXTENSION_MAP.put("raw", DocumentType.RAW);
        EXTENSION_MAP.put("rdc", DocumentType.RAW);
        EXTENSION_MAP.put("sr2", DocumentType.RAW);
        EXTENSION_MAP.put("srf", DocumentType.RAW);
        EXTENSION_MAP.put("arw", DocumentType.RAW);
        EXTENSION_MAP.put("3fr", DocumentType.RAW);
        EXTENSION_MAP.put("cine", DocumentType.RAW);
        EXTENSION_MAP.put("ia", DocumentType.RAW);
        EXTENSION_MAP.put("kc2", DocumentType.RAW);
        EXTENSION_MAP.put("mef", DocumentType.RAW);
        EXTENSION_MAP.put("nrw", DocumentType.RAW);
        EXTENSION_MAP.put("qtk", DocumentType.RAW);
        EXTENSION_MAP.put("rw2", DocumentType.RAW);
        EXTENSION_MAP.put("sti", DocumentType.RAW);
        EXTENSION_MAP.put("drf", DocumentType.RAW);
        EXTENSION_MAP.put("dsc", DocumentType.RAW);
        EXTENSION_MAP.put("ptx", DocumentType.RAW);
        EXTENSION_MAP.put("cap", DocumentType.RAW);
        EXTENSION_MAP.put("iiq", DocumentType.RAW);
        EXTENSION_MAP.put("rwz", DocumentType.RAW);

        // Three PICT spellings share one constant, whose default extension is pict.
        EXTENSION_MAP.put("pict", DocumentType.PICT);
        EXTENSION_MAP.put("pct", DocumentType.PICT);
        EXTENSION_MAP.put("pic", DocumentType.PICT);

        EXTENSION_MAP.put("sgi", DocumentType.SGI);

        // Image, Cursor
        EXTENSION_MAP.put("cur", DocumentType.CUR);

        // Video, Movie file formats
        EXTENSION_MAP.put("avi", DocumentType.AVI);

        // mp4 and mov are stored under MPEG rather than a separate constant, so they show the mpeg
        // drawable and the MPEG Video label.
        EXTENSION_MAP.put("mp4", DocumentType.MPEG);
        EXTENSION_MAP.put("mpeg", DocumentType.MPEG);
        EXTENSION_MAP.put("mov", DocumentType.MPEG);
        EXTENSION_MAP.put("3gp", DocumentType.MPEG);
        EXTENSION_MAP.put("3g2", DocumentType.MPEG);
        EXTENSION_MAP.put("m4v", DocumentType.MPEG);
        EXTENSION_MAP.put("m2v", DocumentType.MPEG);

        // mpg has its own constant and drawable, even though on the server side it lands in VIDEO
        // like MPEG.
        EXTENSION_MAP.put("mpg", DocumentType.MPG);

        EXTENSION_MAP.put("wmv", DocumentType.WMV);

        // Audio
        EXTENSION_MAP.put("aac", DocumentType.AAC);
        // m4a is counted as AAC, which gives it the aac drawable and the AUDIO server type.
        EXTENSION_MAP.put("m4a", DocumentType.AAC);
        EXTENSION_MAP.put("mp3", DocumentType.MP3);
        EXTENSION_MAP.put("ogg", DocumentType.OGG);
        EXTENSION_MAP.put("wma", DocumentType.WMA);
        EXTENSION_MAP.put("wav", DocumentType.WAV);

        // Data, Structured data
        EXTENSION_MAP.put("xml", DocumentType.XML);
        EXTENSION_MAP.put("xaml", DocumentType.XAML);
        EXTENSION_MAP.put("htm", DocumentType.HTML);
        EXTENSION_MAP.put("html", DocumentType.HTML);
        // htm, html and xhtml all resolve to HTML, whose default extension is html.
        EXTENSION_MAP.put("xhtml", DocumentType.HTML);

        // Archive file formats
        EXTENSION_MAP.put("zip", DocumentType.ZIP);
        // The GZIP key is gz, and only the last suffix is looked up, so archive.tar.gz resolves to
        // GZIP, not TAR.
        EXTENSION_MAP.put("gz", DocumentType.GZIP);
        EXTENSION_MAP.put("bz2", DocumentType.BZ2);
        EXTENSION_MAP.put("rar", DocumentType.RAR);
        EXTENSION_MAP.put("tar", DocumentType.TAR);
        EXTENSION_MAP.put("7z", DocumentType.SevenZip);
        EXTENSION_MAP.put("jar", DocumentType.JAR);
        EXTENSION_MAP.put("iso", DocumentType.ISO);
        EXTENSION_MAP.put("dmg", DocumentType.DMG);
        EXTENSION_MAP.put("img", DocumentType.IMG);

        // Executables
        EXTENSION_MAP.put("exe", DocumentType.Executable);
        EXTENSION_MAP.put("dll", DocumentType.SharedLibrary);

        // Source File Formats
        EXTENSION_MAP.put("java", DocumentType.Java);
        // Single-letter keys work because the lookup uses the whole text after the last dot:
        // main.c gives C and main.h gives CHeader.
        EXTENSION_MAP.put("c", DocumentType.C);
        EXTENSION_MAP.put("cpp", DocumentType.CPP);
        EXTENSION_MAP.put("h", DocumentType.CHeader);
        EXTENSION_MAP.put("cs", DocumentType.CSharp);

        // Other Microsoft Office file formats
        EXTENSION_MAP.put("accda", DocumentType.Access);
        EXTENSION_MAP.put("accdb", DocumentType.Access);
        EXTENSION_MAP.put("accdc", DocumentType.Access);
        EXTENSION_MAP.put("accdt", DocumentType.Access);
        EXTENSION_MAP.put("accdu", DocumentType.Access);
        EXTENSION_MAP.put("mda", DocumentType.Access);
        EXTENSION_MAP.put("mdb", DocumentType.Access);
        EXTENSION_MAP.put("mdt", DocumentType.Access);

        EXTENSION_MAP.put("pst", DocumentType.Outlook);

        EXTENSION_MAP.put("rge", DocumentType.Entourage);

        // msg goes to MSG, a separate constant from Outlook (pst), though both end up in the MAIL
        // server category.
        EXTENSION_MAP.put("msg", DocumentType.MSG);

        EXTENSION_MAP.put("one", DocumentType.OneNote);
        EXTENSION_MAP.put("onepkg", DocumentType.OneNote);

        EXTENSION_MAP.put("mpp", DocumentType.Project);
        EXTENSION_MAP.put("mpd", DocumentType.Project);
        EXTENSION_MAP.put("mpt", DocumentType.Project);

        // pub and puz both give Publisher, which the server maps to PUBLISH.
        EXTENSION_MAP.put("pub", DocumentType.Publisher);
        EXTENSION_MAP.put("puz", DocumentType.Publisher);

        // Adobe file formats
        EXTENSION_MAP.put("aep", DocumentType.AfterEffects);
        EXTENSION_MAP.put("sesx", DocumentType.Audition);
        EXTENSION_MAP.put("dwt", DocumentType.Dreamweaver);
        EXTENSION_MAP.put("fw.png", DocumentType.Fireworks);
        EXTENSION_MAP.put("swf", DocumentType.Flash);
        EXTENSION_MAP.put("ai", DocumentType.Illustrator);
        EXTENSION_MAP.put("lrcat", DocumentType.LightRoom);
        EXTENSION_MAP.put("psd", DocumentType.Photoshop);
    }

    /**
     * Reduces a fine-grained type to the coarser com.belvivik.enumeration.DocumentType category,
     * where several constants share one value, for example Word and RTF both give WORD. The
     * argument must not be null, because switching on a null enum throws NullPointerException;
     * getServerDocumentTypeByExtension avoids this because its lookup never yields null.
     */
    public static com.belvivik.enumeration.DocumentType getServerDocumentType(DocumentType documentType) {

        com.belvivik.enumeration.DocumentType type;
        switch (documentType) {
            case Word:
            case RTF:
                type = com.belvivik.enumeration.DocumentType.WORD;
                break;
            case PowerPoint:
                type = com.belvivik.enumeration.DocumentType.PRESENTATION;
                break;
            case Excel:
                type = com.belvivik.enumeration.DocumentType.SPREADSHEET;
                break;

            // Plain text, typesetting sources and every source-code or script type collapse into
            // TEXT; Tex and PostScript are listed here but DVI is not.
            case Text:
            case Tex:
            case PostScript:
            case Java:
            case JavaScript:
            case C:
            case CHeader:
            case CPP:
            case CSharp:
            case BatchScript:
            case PythonScript:
            case PerlScript:
            case ShellScript:
                type = com.belvivik.enumeration.DocumentType.TEXT;
                break;

            case PDF:
                type = com.belvivik.enumeration.DocumentType.PDF;
                break;

            // JAR counts as an archive here, while ISO, IMG and DMG have no case and fall to the
            // default.
            case ZIP:
            case SevenZip:
            case RAR:
            case TAR:
            case GZIP:
            case BZ2:
            case JAR:
                type = com.belvivik.enumeration.DocumentType.ARCHIVE;
                break;

            case AAC:
            case MP3:
            case OGG:
            case WMA:
            case WAV:
                type = com.belvivik.enumeration.DocumentType.AUDIO;
                break;

            // EPS is grouped with the raster and vector image types rather than with PDF or
            // PostScript.
            case JPEG:
            case PNG:
            case GIF:
            case EPS:
            case TIFF:
            case SVG:
            case BMP:
            case ICO:
            case RAW:
            case PICT:
            case SGI:
            case CUR:
                type = com.belvivik.enumeration.DocumentType.IMAGE;
                break;

            case AVI:
            case MPEG:
            case MPG:
            case WMV:
                type = com.belvivik.enumeration.DocumentType.VIDEO;
                break;

            // HTML and XAML share the XML category.
            case XML:
            case XAML:
            case HTML:
                type = com.belvivik.enumeration.DocumentType.XML;
                break;
            case Access:
                type = com.belvivik.enumeration.DocumentType.DATABASE;
                break;

            case Outlook:
            case Entourage:
            case MSG:
                type = com.belvivik.enumeration.DocumentType.MAIL;
                break;

            case OneNote:
                type = com.belvivik.enumeration.DocumentType.NOTE;
                break;

            // Visio is put in PROJECT beside Project rather than in a category of its own.
            case Project:
            case Visio:
                type = com.belvivik.enumeration.DocumentType.PROJECT;
                break;

            case Publisher:
                type = com.belvivik.enumeration.DocumentType.PUBLISH;
                break;

            case AfterEffects:
            case Audition:
            case Dreamweaver:
            case Fireworks:
            case Flash:
            case Illustrator:
            case LightRoom:
            case Photoshop:
                type = com.belvivik.enumeration.DocumentType.MULTIMEDIA;
                break;

            case Executable:
            case SharedLibrary:
                type = com.belvivik.enumeration.DocumentType.EXECUTABLE;
                break;

            // Reached by Unknown, DVI, ISO, IMG and DMG, which have no case above, and by any
            // constant added later without a case.
            default:
                type = com.belvivik.enumeration.DocumentType.UNKNOWN;
                break;

        }
        return type;
    }

    /**
     * Chains the extension lookup into the server mapping. Example: Report.PPTX becomes pptx, then
     * PowerPoint, then PRESENTATION; null or an unmapped suffix becomes Unknown and then UNKNOWN.
     */
    public static com.belvivik.enumeration.DocumentType getServerDocumentTypeByExtension(String extension) {
        return DocumentTypeHelper.getServerDocumentType(DocumentTypeHelper.getDocumentTypeByExtension(extension));
    }

    /**
     * Accepts either a bare extension or a name with dots and looks up only the text after the
     * last dot. The result is never null: empty input, an empty suffix and a key missing from
     * EXTENSION_MAP all give Unknown, so the server, icon and label lookups can take the result
     * without a null check.
     */
    public static DocumentType getDocumentTypeByExtension(String extension) {
        DocumentType documentType;

        // TextUtils.isEmpty treats null and the empty string alike, so neither one reaches
        // lastIndexOf.
        if (TextUtils.isEmpty(extension)) {
            documentType = DocumentType.Unknown;
        } else {
            // Without a usable dot the whole input is looked up as given, and it is not
            // lower-cased on this path: txt gives Text, but TXT finds no key and gives Unknown.
            String fileExtension = extension;

            int dotPosition = extension.lastIndexOf('.');
            // The dot must come after the first character. In .pdf the dot is at 0, so the input
            // is kept whole and finds no key; in notes.TXT the dot is at 5, so the suffix TXT is
            // lower-cased to txt and gives Text.
            if (dotPosition > 0) {
                // toLowerCase without a Locale argument uses the default locale, so the key text
                // follows that locale's case rules.
                fileExtension = extension.substring(dotPosition + 1).toLowerCase();
            }

            // A trailing dot, as in name., leaves an empty suffix, which gives Unknown without
            // looking up an empty key.
            if (TextUtils.isEmpty(fileExtension)) {
                documentType = DocumentType.Unknown;
            } else {
                // Map.get returns null for an unmapped key such as docz, and the check below turns
                // that into Unknown.
                documentType = EXTENSION_MAP.get(fileExtension);
                if (documentType == null) {
                    documentType = DocumentType.Unknown;
                }
            }
        }

        return documentType;
    }

    /**
     * Passes true for license, so the first drawable of each pair is returned.
     */
    public static int getResourceForDocumentType(DocumentType documentType) {
        return getResourceForDocumentType(documentType, true);
    }

    /**
     * Picks a drawable id for the type; license chooses between the two drawables of each pair,
     * the plain name when true and the _nl name when false. A null type returns the generic file
     * drawable. The switch has no default, so types without a case keep that drawable too, for
     * example OGG, SVG, TIFF, RAW, XAML, MSG, PostScript, Executable and Unknown.
     */
    public static int getResourceForDocumentType(DocumentType documentType, boolean license) {
        // Choosing the generic drawable first means every path that matches no case still returns
        // a valid resource id.
        int icon = license ? R.drawable.file : R.drawable.file_nl;
        // Unlike the other switch methods, this one guards against null, since switching on a null
        // enum would throw NullPointerException.
        if (documentType != null) {
            switch (documentType) {
                case AAC:
                    icon = license ? R.drawable.aac : R.drawable.aac_nl;
                    break;

                case MP3:
                    icon = license ? R.drawable.mp3 : R.drawable.mp3_nl;
                    break;

                case WMA:
                    icon = license ? R.drawable.wma : R.drawable.wma_nl;
                    break;

                case WAV:
                    icon = license ? R.drawable.wav : R.drawable.wav_nl;
                    break;

                case AVI:
                    icon = license ? R.drawable.avi : R.drawable.avi_nl;
                    break;

                case MPEG:
                    icon = license ? R.drawable.mpeg : R.drawable.mpeg_nl;
                    break;

                case MPG:
                    icon = license ? R.drawable.mpg : R.drawable.mpg_nl;
                    break;

                case WMV:
                    icon = license ? R.drawable.wmv : R.drawable.wmv_nl;
                    break;

                case AfterEffects:
                    icon = license ? R.drawable.aftereffects : R.drawable.aftereffects_nl;
                    break;

                case Audition:
                    icon = license ? R.drawable.audition : R.drawable.audition_nl;
                    break;

                case Dreamweaver:
                    icon = license ? R.drawable.dreamweawer : R.drawable.dreamweawer_nl;
                    break;

                case Fireworks:
                    icon = license ? R.drawable.fireworks : R.drawable.fireworks_nl;
                    break;

                case Flash:
                    icon = license ? R.drawable.flash : R.drawable.flash_nl;
                    break;

                case Illustrator:
                    icon = license ? R.drawable.illustrator : R.drawable.illustrator_nl;
                    break;

                case LightRoom:
                    icon = license ? R.drawable.lightroom : R.drawable.lightroom_nl;
                    break;

                case Photoshop:
                    icon = license ? R.drawable.photoshop : R.drawable.photoshop_nl;
                    break;

                case RTF:
                    icon = license ? R.drawable.rtf : R.drawable.rtf_nl;
                    break;

                case XML:
                    icon = license ? R.drawable.xml : R.drawable.xml_nl;
                    break;

                case HTML:
                    icon = license ? R.drawable.html : R.drawable.html_nl;
                    break;

                // All ten source and script types share the code drawable, matching the single
                // TEXT category they get on the server side.
                case BatchScript:
                case C:
                case CHeader:
                case CPP:
                case CSharp:
                case Java:
                case JavaScript:
                case PerlScript:
                case PythonScript:
                case ShellScript:
                    icon = license ? R.drawable.code : R.drawable.code_nl;
                    break;


                case Text:
                    icon = license ? R.drawable.text : R.drawable.text_nl;
                    break;

                case Access:
                    icon = license ? R.drawable.access : R.drawable.access_nl;
                    break;

                case Excel:
                    icon = license ? R.drawable.excel : R.drawable.excel_nl;
                    break;

                case Word:
                    icon = license ? R.drawable.word : R.drawable.word_nl;
                    break;

                case PowerPoint:
                    icon = license ? R.drawable.powerpoint : R.drawable.powerpoint_nl;
                    break;

                case Entourage:
                    icon = license ? R.drawable.entourage : R.drawable.entourage_nl;
                    break;

                case Outlook:
                    icon = license ? R.drawable.outlook : R.drawable.outlook_nl;
                    break;

                case OneNote:
                    icon = license ? R.drawable.onenote : R.drawable.onenote_nl;
                    break;

                case Project:
                    icon = license ? R.drawable.project : R.drawable.project_nl;
                    break;

                case Visio:
                    icon = license ? R.drawable.visio : R.drawable.visio_nl;
                    break;

                case Publisher:
                    icon = license ? R.drawable.publisher : R.drawable.publisher_nl;
                    break;

                case PDF:
                    icon = license ? R.drawable.pdf : R.drawable.pdf_nl;
                    break;

                case JPEG:
                    icon = license ? R.drawable.jpg : R.drawable.jpg_nl;
                    break;

                // JAR uses the same shared archive drawable as TAR, GZIP, BZ2 and SevenZip, while
                // RAR and ZIP have their own.
                case JAR:
                    icon = license ? R.drawable.archive : R.drawable.archive_nl;
                    break;

                case RAR:
                    icon = license ? R.drawable.rar : R.drawable.rar_nl;
                    break;

                // TAR, GZIP and BZ2 have no statements of their own and fall through to the
                // SevenZip assignment; the blank lines between the labels do not stop the
                // fall-through.
                case TAR:

                case GZIP:

                case BZ2:

                case SevenZip:
                    icon = license ? R.drawable.archive : R.drawable.archive_nl;
                    break;

                case ZIP:
                    icon = license ? R.drawable.zip : R.drawable.zip_nl;
                    break;

                case PNG:
                    icon = license ? R.drawable.png : R.drawable.png_nl;
                    break;

                case GIF:
                    icon = license ? R.drawable.gif : R.drawable.gif_nl;
                    break;

                case BMP:
                    icon = license ? R.drawable.bmp : R.drawable.bmp_nl;
                    break;

                case ICO:
                    icon = license ? R.drawable.ico : R.drawable.ico_nl;
                    break;
            }
        }

        return icon;
    }

    /**
     * Returns an extension without a leading dot, so a file name is built as name plus a dot plus
     * the result. The switch needs a non-null argument and throws NullPointerException on null.
     * For a type reached from several keys it names one of them, for example xlsx for Excel, accdb
     * for Access and tif for TIFF.
     */
    public static String getDefaultExtension(DocumentType documentType) {
        String defaultExtension;
        switch (documentType) {
            case AAC:
                defaultExtension = "aac";
                break;

            case MP3:
                defaultExtension = "mp3";
                break;

            case OGG:
                defaultExtension = "ogg";
                break;

            case WMA:
                defaultExtension = "wma";
                break;

            case WAV:
                defaultExtension = "wav";
                break;

            case AVI:
                defaultExtension = "avi";
                break;

            // Answers mpeg even though mp4, mov and other keys also lead to this type.
            case MPEG:
                defaultExtension = "mpeg";
                break;

            case MPG:
                defaultExtension = "mpg";
                break;

            case WMV:
                defaultExtension = "wmv";
                break;

            case AfterEffects:
                defaultExtension = "aep";
                break;

            case Audition:
                defaultExtension = "sesx";
                break;

            case Dreamweaver:
                defaultExtension = "dwt";
                break;

            case Fireworks:
                // This value itself contains a dot, so a name built from it ends in two suffixes,
                // for example image.fw.png.
                defaultExtension = "fw.png";
                break;

            case Flash:
                defaultExtension = "swf";
                break;

            case Illustrator:
                defaultExtension = "ai";
                break;

            case LightRoom:
                defaultExtension = "lrcat";
                break;

            case Photoshop:
                defaultExtension = "psd";
                break;

            case RTF:
                defaultExtension = "rtf";
                break;

            case XAML:
                defaultExtension = "xaml";
                break;

            case XML:
                defaultExtension = "xml";
                break;

            case HTML:
                defaultExtension = "html";
                break;

            case TIFF:
                defaultExtension = "tif";
                break;

            case MSG:
                defaultExtension = "msg";
                break;

            case JAR:
                defaultExtension = "jar";
                break;

            case ISO:
                defaultExtension = "iso";
                break;

            case DMG:
                defaultExtension = "dmg";
                break;

            case IMG:
                defaultExtension = "img";
                break;

            case BatchScript:
                defaultExtension = "bat";
                break;

            case C:
                defaultExtension = "c";
                break;

            case CHeader:
                defaultExtension = "h";
                break;

            case CPP:
                defaultExtension = "cpp";
                break;

            case CSharp:
                defaultExtension = "cs";
                break;

            case DVI:
                defaultExtension = "dvi";
                break;

            case EPS:
                defaultExtension = "eps";
                break;

            case Java:
                defaultExtension = "java";
                break;

            case JavaScript:
                defaultExtension = "js";
                break;

            case PerlScript:
                defaultExtension = "pl";
                break;

            case PythonScript:
                defaultExtension = "py";
                break;

            case ShellScript:
                defaultExtension = "sh";
                break;

            case Tex:
                defaultExtension = "tex";
                break;

            case Executable:
                defaultExtension = "exe";
                break;

            case SharedLibrary:
                defaultExtension = "dll";
                break;

            case Text:
                defaultExtension = "txt";
                break;

            case Access:
                defaultExtension = "accdb";
                break;

            case Excel:
                defaultExtension = "xlsx";
                break;

            case Word:
                defaultExtension = "docx";
                break;

            case PowerPoint:
                defaultExtension = "pptx";
                break;

            case Entourage:
                defaultExtension = "rge";
                break;

            case Outlook:
                defaultExtension = "pst";
                break;

            case OneNote:
                defaultExtension = "one";
                break;

            case Project:
                defaultExtension = "mpp";
                break;

            case Visio:
                defaultExtension = "vsd";
                break;

            case Publisher:
                defaultExtension = "pub";
                break;

            case PDF:
                defaultExtension = "pdf";
                break;

            case PostScript:
                defaultExtension = "ps";
                break;

            case JPEG:
                defaultExtension = "jpg";
                break;

            case RAR:
                defaultExtension = "rar";
                break;

            case TAR:
                defaultExtension = "tar";
                break;

            case GZIP:
                defaultExtension = "gzip";
                break;

            case BZ2:
                defaultExtension = "bz2";
                break;

            case SevenZip:
                defaultExtension = "7z";
                break;

            case ZIP:
                defaultExtension = "zip";
                break;

            case PNG:
                defaultExtension = "png";
                break;

            case SVG:
                defaultExtension = "svg";
                break;

            case GIF:
                defaultExtension = "gif";
                break;

            case BMP:
                defaultExtension = "bmp";
                break;

            case ICO:
                defaultExtension = "ico";
                break;

            case RAW:
                defaultExtension = "raw";
                break;

            case PICT:
                defaultExtension = "pict";
                break;

            case SGI:
                defaultExtension = "sgi";
                break;

            case CUR:
                defaultExtension = "cur";
                break;

            // Every constant except Unknown has a case above, so at present only Unknown returns
            // the empty string here.
            default:
                defaultExtension = "";
                break;
        }

        return defaultExtension;
    }

    /**
     * Resolves the extension first and then describes the resulting type, so it accepts the same
     * inputs as getDocumentTypeByExtension. For example, diagram.vsdx gives Visio and then MSFT
     * Visio, while null, an empty string or an unmapped suffix give Unknown and so an empty label.
     */
    public static String getDocumentTypeDescription(String extension) {
        DocumentType documentType = DocumentTypeHelper.getDocumentTypeByExtension(extension);

        return getDocumentTypeDescription(documentType);
    }

    /**
     * Returns a fixed English label for the type. description starts empty and the switch has no
     * default, so a type without a case, such as Unknown, returns empty text rather than null. A
     * null argument throws NullPointerException when the switch evaluates it.
     */
    public static String getDocumentTypeDescription(DocumentType documentType) {
        String description = "";
        switch (documentType) {
            case Word:
                description = "Word Document";
                break;

            case Excel:
                description = "Excel Document";
                break;

            case PowerPoint:
                description = "PowerPoint Slides";
                break;

            case Outlook:
                description = "MSFT Outlook PST";
                break;

            case Entourage:
                description = "MSFT Entourage RGE";
                break;

            case OneNote:
                description = "MSFT OneNote";
                break;

            case Project:
                description = "MSFT Project";
                break;

            case Visio:
                description = "MSFT Visio";
                break;

            case MSG:
                description = "Outlook Mail Message";
                break;

            case Publisher:
                description = "MSFT Publisher";
                break;

            case AfterEffects:
                description = "Adobe After Effects";
                break;

            case Audition:
                description = "Adobe Audition";
                break;

            case Dreamweaver:
                description = "Adobe Dreamweaver";
                break;

            case Fireworks:
                description = "Adobe Fireworks";
                break;

            case Flash:
                description = "Adobe Flash";
                break;

            case Illustrator:
                description = "Adobe Illustrator";
                break;

            case LightRoom:
                description = "Adobe Lightroom";
                break;

            case Photoshop:
                description = "Adobe Photoshop";
                break;

            case RTF:
                description = "Rich Text Format (RTF)";
                break;

            case XAML:
                description = "Extensible Application Markup Language (XAML)";
                break;

            case XML:
                description = "Extensible Markup Language (XML)";
                break;

            case HTML:
                description = "Hypertext Markup Language (HTML)";
                break;

            case TIFF:
                description = "TIFF Image";
                break;

            case JAR:
                description = "JAR Archive";
                break;

            case ISO:
                description = "ISO Disc Image";
                break;

            case DMG:
                description = "DMG Disc Image";
                break;

            case IMG:
                description = "Raw Disk Image";
                break;

            case BatchScript:
                description = "Batch Script";
                break;

            case C:
                description = "C Source Code";
                break;

            case CHeader:
                description = "Header File";
                break;

            case CPP:
                description = "C++ Source Code";
                break;

            case CSharp:
                description = "C# Source Code";
                break;

            case DVI:
                description = "DVI Document";
                break;

            case EPS:
                description = "Encapsulated PostScript";
                break;

            case Java:
                description = "Java Source Code";
                break;

            case JavaScript:
                description = "JavaScript";
                break;

            case PerlScript:
                description = "Perl Script";
                break;

            case PythonScript:
                description = "Python Script";
                break;

            case ShellScript:
                description = "Shell Script";
                break;

            case Tex:
                description = "Tetex Document";
                break;

            case Executable:
                description = "Executable";
                break;

            case SharedLibrary:
                description = "Dynamic-Link Library (DLL)";
                break;

            // All eight Access keys, including mdb, receive this one label.
            case Access:
                description = "Access 2007";
                break;

            case Text:
                description = "Plain Text";
                break;

            case PDF:
                description = "Portable Document Format (PDF)";
                break;

            case PostScript:
                description = "PostScript";
                break;

            case JPEG:
                description = "JPEG Image";
                break;

            case PNG:
                description = "PNG Image";
                break;

            case SVG:
                description = "SVG Image";
                break;

            case GIF:
                description = "GIF Image";
                break;

            case ICO:
                description = "Icon Image";
                break;

            // One label serves every camera raw key, since all of them resolve to RAW.
            case RAW:
                description = "RAW Camera Format";
                break;

            case PICT:
                description = "Macintosh PICT Format";
                break;

            case SGI:
                description = "Silicon Graphics Image Format";
                break;

            case CUR:
                description = "Microsoft Windows Cursor";
                break;

            // ZIP, RAR, TAR, BZ2, GZIP and SevenZip each get their own label, even though the icon
            // switch gives four of them the same archive drawable.
            case ZIP:
                description = "ZIP Archive";
                break;

            case RAR:
                description = "RAR Archive";
                break;

            case TAR:
                description = "TAR Archive";
                break;

            case BZ2:
                description = "Bzip2 Archive";
                break;

            case GZIP:
                description = "GNU Zip Archive";
                break;

            case SevenZip:
                description = "7zip Archive";
                break;

            case AAC:
                description = "Advanced Audio Encoding";
                break;

            case MP3:
                description = "MPEG-3 Audio";
                break;

            case OGG:
                description = "Ogg Audio";
                break;

            case WMA:
                description = "Windows Media Audio";
                break;

            case WAV:
                description = "Waveform Audio";
                break;

            case AVI:
                description = "AVI Video";
                break;

            case MPEG:
                description = "MPEG Video";
                break;

            case MPG:
                description = "MPG Video";
                break;

            case WMV:
                description = "Windows Media Video";
                break;
        }

        return description;
    }
}
