package de.priririo.fim.prog1pa;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleScriptException;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.workers.WorkAction;
import org.gradle.workers.WorkParameters;
import org.gradle.workers.WorkQueue;
import org.gradle.workers.WorkerExecutor;

/**
 * Task converting text files into PDF files.
 * Namely, <em>*.java</em> files into handy attachments of the solution for our exercises.
 */
@CacheableTask
public abstract class TextToPDFTask extends DefaultTask {

    /**
     * Matched literally, because on Windows the separator is a backslash, which a regex would read
     * as an escape.
     */
    private static final Pattern PATH_SEP = Pattern.compile(File.separator, Pattern.LITERAL);

    private static final String PDF_EXTENSION = ".pdf";

    /**
     * @return The collection of text files.
     */
    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract ConfigurableFileCollection getInputFiles();

    /**
     * @return Value describing whether to concatenate all files into a single PDF file in the output directory
     *         or to generate multiple PDF files with user-friendly names.
     */
    @Input
    public abstract Property<Boolean> getAllInOne();

    /**
     * @return User-friendly name for the single PDF file in case all files get concatenated into a single PDF file.
     */
    @Input
    public abstract Property<String> getOutputFileName();

    /**
     * @return The base directory of the project related to output paths.
     */
    @Input
    public abstract Property<File> getProjectDir();

    /**
     * @return The directory to store the generated PDFs in.
     */
    @OutputDirectory
    public abstract DirectoryProperty getOutputDir();

    /**
     * Injected component to get access to the worker executor.
     *
     * @return The worker executor.
     */
    @Inject
    public abstract WorkerExecutor getWorkerExecutor();

    /**
     * Starts the execution of the task.
     *
     * @throws IOException If files could not be deleted in the output directory or the output directory could not
     *                     be created.
     */
    @TaskAction
    public void convert() throws IOException {
        final List<Path> filesToConvert = getInputFiles().getFiles().stream()
                .map(File::toPath)
                .collect(Collectors.toList());

        final Path outDir = getOutputDir().get().getAsFile().toPath();

        // Deletes everything under outDir, including outDir itself. Reverse order visits children
        // before their parent directory, so each directory is already empty when it is deleted.
        // Any failed deletion aborts the task.
        try (final Stream<Path> dirStream = Files.walk(outDir)) {
            dirStream
                .sorted(Comparator.reverseOrder())
                .forEach(path -> {
                    try {
                        Files.delete(path);
                    } catch (final IOException e) {
                        throw new GradleScriptException("Failed to clean output directory", e);
                    }
                });
        }
        // Recreated empty, since the walk above also removed outDir.
        Files.createDirectories(outDir);
        // With no inputs the task returns after cleaning, so no PDFs of an earlier run stay.
        if (filesToConvert.isEmpty()) {
            // no input -> no output
            return;
        }

        if (getAllInOne().get()) {
            convertSinglePDF(filesToConvert, outDir);
        } else {
            convertSeparatePDFs(filesToConvert, outDir);
        }
    }

    /**
     * Converts all text files into one PDF file.
     *
     * @param filesToConvert Files to be converted.
     * @param outDir Output directory for this conversion.
     */
    // all files are converted into the one outputFileName property
    private void convertSinglePDF(final List<Path> filesToConvert, final Path outDir) {
        // This name may lack .pdf; ToPDF.execute adds the extension.
        Path outFile = outDir.resolve(getOutputFileName().get());
        final WorkQueue workQueue = getWorkerExecutor().noIsolation();
        // One work item receives all files, so they become consecutive pages of one document in
        // the iteration order of the input collection. Each header line is added in step with its
        // file.
        workQueue.submit(ToPDF.class, pars -> {
            for (final Path inFile : filesToConvert) {
                String headerLine = getProjectDir().get().toPath().relativize(inFile).toString();

                pars.getHeaderLines().add(headerLine);
                pars.getInputFiles().add(inFile.toFile());
                pars.getOutputFile().set(outFile.toFile());
            }
        });
    }

    /**
     * Converts all text files into separate PDF files.
     *
     * @param filesToConvert Files to be converted.
     * @param outDir Output directory for this conversion.
     */
    private void convertSeparatePDFs(final List<Path> filesToConvert, final Path outDir) {
        // for each input file we keep track of a sufficient number of elements of its path in order to allow for
        // easily readable file names (e.g. parent directory + file name) without conflicts
        final Map<Path, List<Path>> names = new HashMap<>();
        int elements = 1;
        while (!filesToConvert.isEmpty()) {
            // take longer paths (parents)
            for (final Path file : filesToConvert) {
                final int len = file.getNameCount();
                names.compute(file.subpath(len - elements, len), (k, v) -> {
                    if (v == null) {
                        v = new ArrayList<>();
                    }
                    v.add(file);
                    return v;
                });
            }
            // retry colliding paths, keep unique ones
            filesToConvert.clear();
            for (final Iterator<Map.Entry<Path, List<Path>>> it = names.entrySet().iterator(); it.hasNext();) {
                final Map.Entry<Path, List<Path>> entry = it.next();
                final List<Path> files = entry.getValue();
                if (files.size() > 1) {
                    // collision
                    filesToConvert.addAll(files);
                    // remove colliding entry
                    it.remove();
                }
            }
            elements++;
        }

        // Every remaining entry holds exactly one file. Each file becomes its own work item, so
        // conversions may run in parallel.
        final WorkQueue workQueue = getWorkerExecutor().noIsolation();
        for (final Map.Entry<Path, List<Path>> entry : names.entrySet()) {
            // only one element -> unique name and unique content
            final Path inFile = entry.getValue().get(0);
            String headerLine = getProjectDir().get().toPath().relativize(inFile).toString();
            final Path outFile = outDir.resolve(toPDFFileName(entry.getKey()));

            workQueue.submit(ToPDF.class, pars -> {
                pars.getHeaderLines().add(headerLine);
                pars.getInputFiles().add(inFile.toFile());
                pars.getOutputFile().set(outFile.toFile());
            });
        }
    }

    /**
     * Turns the relative input path into a valid PDF file names by replacing path separators with underscores
     * and adding the PDF extension.
     *
     * @param path Trailing part of the input file's path.
     * @return The resulting PDF file name.
     */
    private static String toPDFFileName(final Path path) {
        // Example: a/Util.java becomes a_Util.java.pdf.
        return PATH_SEP.matcher(path.toString()).replaceAll("_") + PDF_EXTENSION;
    }

    /**
     * Parameters used by {@link ToPDF} action.
     */
    public interface ToPDFParameters extends WorkParameters {

        /**
         * @return Input files to be turned into a PDF file.
         */
        ListProperty<File> getInputFiles();

        /**
         * @return Output PDF file.
         */
        RegularFileProperty getOutputFile();

        /**
         * @return The header lines of the code files identifying them in the created PDF file. Each header line
         *         belongs to the input file at the same position in {@link #getInputFiles()}.
         */
        ListProperty<String> getHeaderLines();
    }

    /**
     * Actual transformation of text files into PDFs.
     */
    public abstract static class ToPDF implements WorkAction<ToPDFParameters> {

        private static final Logger LOG = Logging.getLogger(ToPDF.class);

        /**
         * A tab (code point 9) is expanded to four spaces before the encoding check, so it is
         * never reported as missing.
         */
        private static final int TAB_CP = 9;
        private static final String TAB_REPL_CPS = "    ";

        private static final String REPL = "?";

        public static final PDType1Font FONT_CODE = new PDType1Font(Standard14Fonts.FontName.COURIER);
        public static final int FONT_SIZE_CODE = 9;
        public static final PDType1Font FONT_HEADER = new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE);
        public static final int FONT_SIZE_HEADER = 11;

        public static final float MARGIN_LEFT_RIGHT = 20F;
        public static final float MARGIN_TOP_BOTTOM = 10F;
        public static final float SPACE_BETWEEN_CODE_LINES = 3F;

        /**
         * Set whenever replaceMissing substitutes a code point. It is read once after saving, so
         * each work item logs at most one warning.
         */
        private boolean missingCodePoints = false;

        @Override
        public void execute() {
            final ToPDFParameters pars = getParameters();
            Path outFile = pars.getOutputFile().getAsFile().get().toPath();

            // The extension is checked in lower case and the name kept as given. Exercise1 becomes
            // Exercise1.pdf, while Report.PDF stays unchanged.
            final String fileName = outFile.getFileName().toString();
            if (!fileName.toLowerCase(Locale.ROOT).endsWith(PDF_EXTENSION)) {
                outFile = outFile.getParent().resolve(fileName + PDF_EXTENSION);
            }

            try (PDDocument document = new PDDocument()) {
                // manual loop: we need two corresponding collections
                final Iterator<File> inFileIt = pars.getInputFiles().get().iterator();
                final Iterator<String> headerLineIt = pars.getHeaderLines().get().iterator();
                // Stops at the shorter list; surplus files or header lines are ignored.
                while (inFileIt.hasNext() && headerLineIt.hasNext()) {
                    final Path inFile = inFileIt.next().toPath();
                    String headerLine = headerLineIt.next();

                    LOG.lifecycle("Transforming " + inFile + " into " + outFile);
                    toPDF(inFile, headerLine, document);
                }

                document.save(outFile.toFile());
            } catch (final IOException e) {
                throw new GradleScriptException("Conversion failed", e);
            }

            if (missingCodePoints) {
                LOG.warn("Some codepoints could not be displayed using the PDF fonts. They were replaced with '" +
                        REPL + "'.");
            }
        }

        /**
         * Converts a single given text file into a PDF page and appends it to the given document.
         *
         * @param inFile File to be turned into a PDF page.
         * @param headerLine Information identifying this file within the resulting PDF file.
         * @param outDoc Document to append the new page containing the contents of this file, i.e. the resulting PDF.
         *
         * @throws IOException If the input file could not be read or the page could not be written.
         */
        private void toPDF(final Path inFile, String headerLine, final PDDocument outDoc)
                throws IOException {
            // Read as UTF-8; malformed input raises an IOException that fails the conversion.
            List<String> codeLines = Files.readAllLines(inFile);
            codeLines = codeLines.stream()
                    .map(l -> replaceMissing(l, FONT_CODE, REPL))
                    .toList();

            // header
            headerLine = replaceMissing(headerLine, FONT_HEADER, REPL);
            // Type 1 widths are in thousandths of the font size. For example, 80 Courier
            // characters at 600 units each at size 9 give 80*600/1000*9 = 432 points. An empty
            // file yields width 0.
            final float maxCodeLineWidth = codeLines.stream()
                    .map(line -> {
                        try {
                            return (FONT_CODE.getStringWidth(line) / 1000) * FONT_SIZE_CODE;
                        } catch (final IOException e) {
                            throw new GradleScriptException(
                                "Failed to determine the necessary code width", e);
                        }
                    })
                    .max(Comparator.naturalOrder())
                    .orElse(0F);
            final float headerLineWidth = (FONT_HEADER.getStringWidth(headerLine) / 1000) * FONT_SIZE_HEADER;

            final float codeFontHeight =
                    (float) Math.ceil((FONT_CODE.getBoundingBox().getHeight() / 1000) * FONT_SIZE_CODE);
            final float codeLineHeight = codeFontHeight + SPACE_BETWEEN_CODE_LINES;
            final float headerFontHeight =
                    (float) Math.ceil((FONT_HEADER.getBoundingBox().getHeight() / 1000) * FONT_SIZE_HEADER);
            final float headerLineHeight = headerFontHeight + SPACE_BETWEEN_CODE_LINES;
            // Covers everything above the first code baseline: the header line, the blank line and
            // the step to the first code line. This matches the three newLine calls below, which
            // use header leading.
            final float headerHeight = headerLineHeight * 3;
            final float codeHeight = codeLines.size() * codeLineHeight;

            // The page fits its content exactly, so it is not A4 and its size varies per file. An
            // empty file gives a page with only the header.
            final float pageHeight = headerHeight + codeHeight + MARGIN_TOP_BOTTOM * 2;
            final float pageWidth = Math.max(maxCodeLineWidth, headerLineWidth) + MARGIN_LEFT_RIGHT * 2;

            final PDPage page = new PDPage(new PDRectangle(pageWidth, pageHeight));
            outDoc.addPage(page);
            try (PDPageContentStream contentStream = new PDPageContentStream(outDoc, page)) {
                contentStream.beginText();

                contentStream.setFont(FONT_HEADER, FONT_SIZE_HEADER);
                contentStream.setLeading(headerLineHeight);
                // Text starts at the top margin. The following newLine lowers the first baseline
                // by one header line, so the header stays inside the page.
                contentStream.newLineAtOffset(MARGIN_LEFT_RIGHT, pageHeight - MARGIN_TOP_BOTTOM);
                contentStream.newLine();
                contentStream.showText(headerLine);

                contentStream.newLine();
                contentStream.newLine();

                // Leading switches to the code line height only after the two header newLine
                // calls, so the gap below the header uses header leading.
                contentStream.setFont(FONT_CODE, FONT_SIZE_CODE);
                contentStream.setLeading(codeLineHeight);
                for (final String codeLine : codeLines) {
                    contentStream.showText(codeLine);
                    contentStream.newLine();
                }

                contentStream.endText();
            }
        }

        /**
         * Replaces all given codepoints that are not part of the given font with the given replacement string.
         * Tabs are replaced with spaces.
         *
         * @param in Input string.
         * @param font Font to check for codepoints.
         * @param replacement Replacement string. Must consist only of codepoints defined in the given font.
         * @return The modified string with all original codepoints that were defined in the font plus the replacement.
         */
        private String replaceMissing(final String in, final PDType1Font font, final String replacement) {
            final Encoding enc = font.getEncoding();

            // Checked on every call before the input is processed. An unencodable replacement
            // throws instead of producing text the font cannot show.
            if (!replacement.codePoints().allMatch(enc::contains)) {
                throw new IllegalArgumentException(
                        "The given font does not contain all codepoints of the replacement.");
            }

            // Works on code points, so a surrogate pair yields one replacement, not two.
            return in.codePoints()
                    .flatMap(codePoint -> {
                        if (codePoint == TAB_CP) {
                            return TAB_REPL_CPS.codePoints();
                        }

                        if (enc.contains(codePoint)) {
                            return IntStream.of(codePoint);
                        }

                        // Shared by all files of this work item and reported once in execute.
                        missingCodePoints = true;
                        return replacement.codePoints();
                    })
                    .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        }
    }

}
