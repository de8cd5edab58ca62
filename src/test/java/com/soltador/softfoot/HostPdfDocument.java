package com.soltador.softfoot;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of PdfDocument, which Robolectric leaves out (its natives do nothing, so every
 * page throws "document is closed"): it keeps the pages the app finishes and writes them as a
 * minimal PDF, one page of each page's size. What the app draws on a page is not kept.
 */
@Implements(PdfDocument.class)
public class HostPdfDocument {

	private static int[] startedPage;
	private final List<int[]> pages = new ArrayList<>();

	@Implementation
	protected long nativeCreateDocument() {
		return 1;
	}

	@Implementation
	protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
		startedPage = new int[] {width, height};
		// A raster canvas as new Canvas() makes one, but held by the page's canvas alone, which
		// frees it when the page is finished.
		return ReflectionHelpers.<Long>callStaticMethod(Canvas.class, "nInitRaster",
				ReflectionHelpers.ClassParameter.from(long.class, 0L));
	}

	@Implementation
	protected void nativeFinishPage(long document) {
		pages.add(startedPage);
	}

	@Implementation
	protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [");
		for (int i = 0; i < pages.size(); i++) {
			pdf.append(i + 3).append(" 0 R ");
		}
		pdf.append("] /Count ").append(pages.size()).append(" >> endobj\n");
		for (int i = 0; i < pages.size(); i++) {
			pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
					.append(pages.get(i)[0]).append(' ').append(pages.get(i)[1]).append("] >> endobj\n");
		}
		pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n");
		out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Implementation
	protected void nativeClose(long document) {
	}
}
