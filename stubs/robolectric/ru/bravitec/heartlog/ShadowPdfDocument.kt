// Stand-in for the device's PDF renderer, which Robolectric does not have (its PdfDocument has no
// native document and throws "document is closed!"). Registered for every Robolectric run in
// src/test/resources/robolectric.properties. Each page is drawn on a raster canvas over a white
// bitmap of the page's size, and writeTo writes a PDF of one page per finished page, showing its
// bitmap as an image. Under Robolectric's NATIVE graphics mode the pages show what was drawn;
// under the legacy mode the bitmaps stay blank.
package ru.bravitec.heartlog

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        pages += currentPage!!
    }

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun ascii(text: String) = pdf.write(text.toByteArray(Charsets.US_ASCII))
        fun obj(dictionary: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            ascii("${offsets.size} 0 obj\n$dictionary\n")
            stream?.let { ascii("stream\n"); pdf.write(it); ascii("\nendstream\n") }
            ascii("endobj\n")
        }
        ascii("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 * it + 3} 0 R" }}] /Count ${pages.size} >>")
        pages.forEachIndexed { index, bitmap ->
            val (width, height) = bitmap.width to bitmap.height
            val page = 3 * index + 3
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Contents ${page + 1} 0 R " +
                "/Resources << /XObject << /Im0 ${page + 2} 0 R >> >> >>")
            val content = "q $width 0 0 $height 0 0 cm /Im0 Do Q".toByteArray(Charsets.US_ASCII)
            obj("<< /Length ${content.size} >>", content)
            val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
            val image = ByteArrayOutputStream().also { bytes ->
                DeflaterOutputStream(bytes).use { deflater ->
                    pixels.forEach { deflater.write(Color.red(it)); deflater.write(Color.green(it)); deflater.write(Color.blue(it)) }
                }
            }.toByteArray()
            obj("<< /Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /FlateDecode /Length ${image.size} >>", image)
        }
        val xref = pdf.size()
        ascii("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { ascii(String.format("%010d 00000 n \n", it)) }
        ascii("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.writeTo(out)
    }

    companion object {
        // The page being drawn; kept until nativeFinishPage takes it, as the native canvas draws into it.
        private var currentPage: Bitmap? = null
        private val initRaster = Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
            .apply { isAccessible = true }

        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            currentPage = bitmap
            // A native canvas that no Java Canvas owns: PdfDocument wraps it in its PdfCanvas and frees it.
            return initRaster.invoke(null, bitmap.nativeInstance) as Long
        }
    }
}
