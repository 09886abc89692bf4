package at.telrozo.signaturelibrary

import at.telrozo.signaturelibrary.Positioning.TablePos
import at.telrozo.signaturelibrary.SecurityLayer.Utils.SL20Utils
import at.telrozo.signaturelibrary.Utils.exceptions.SignException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules beneath signing: the block position the app sends, and the byte range the endpoint is told to leave out. */
class SigningRulesTest {

    @Test
    fun readsThePositionInAnyOrderAndRefusesWhatItCannotRead() {
        val pos = TablePos("p:2;y:631.5;x:1;w:230;f:80")
        assertEquals(2, pos.page)
        assertEquals(1f, pos.x, 0f)
        assertEquals(631.5f, pos.y, 0f)
        assertEquals(230f, pos.width, 0f)
        assertEquals(80f, pos.footer, 0f)
        // the form SignatureApiImpl and PrepareSign build, with its inner ";"
        assertEquals(3, TablePos("x:100;y:200;p:3;w:230;f:80").page)
        for (bad in listOf("x:1;y:2;q:3", "x:1;x:2", "x:one;y:2", "x:1;y", "x:1:2")) {
            assertEquals(bad, "error.pdf.sign.24", assertThrows(bad, SignException::class.java) { TablePos(bad) }.message)
        }
    }

    @Test
    fun findsTheNewestByteRangeAndTheGapToLeaveOut() {
        val pdf = "%PDF /ByteRange [0 10 30 5] ... /ByteRange [0 120 4242 77]  /Contents <00>".toByteArray(Charsets.ISO_8859_1)
        val range = SL20Utils.extractSignatureByteRange(pdf)
        assertArrayEquals(intArrayOf(0, 120, 4242, 77), range)
        // the signature value lies at 120..4241, both ends included
        assertArrayEquals(intArrayOf(120, 4241), SL20Utils.buildExcludeRange(range))
        assertNull(SL20Utils.extractSignatureByteRange("%PDF-1.7 unsigned".toByteArray()))
    }
}
