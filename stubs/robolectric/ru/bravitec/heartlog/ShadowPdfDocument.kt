// Stand-in for the device's PDF renderer, which Robolectric does not have (its PdfDocument has no
// native document and throws "document is closed!"). Registered for every Robolectric run in
// src/test/resources/robolectric.properties. Pages are drawn on Robolectric's recording canvas, and
// writeTo writes a valid PDF of that many blank pages: the texts are not rendered.
package ru.bravitec.heartlog

import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var pages = 0

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        pages++
    }

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>")
        objects += "<< /Type /Pages /Kids [${(0 until pages).joinToString(" ") { "${it + 3} 0 R" }}] /Count $pages >>"
        repeat(pages) { objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $pageWidth $pageHeight] >>" }
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { index, body ->
            pdf.length.also { pdf.append("${index + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }

    companion object {
        private var pageWidth = 0
        private var pageHeight = 0

        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            pageWidth = width
            pageHeight = height
            return 1L
        }
    }
}
