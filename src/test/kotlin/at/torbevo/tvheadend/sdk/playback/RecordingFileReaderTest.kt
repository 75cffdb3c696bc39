/*
 * Reads a 1,000-byte temp file through createRecordingFileReader: a bounded range through a
 * 64-byte read-ahead while counting file reads, then the tail to end of file after reopening, and
 * finally a missing file that fails at open.
 */
package at.torbevo.tvheadend.sdk.playback

import at.torbevo.tvheadend.sdk.playback.stubs.LocalRecordingFileOpener
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class RecordingFileReaderTest {
    /**
     * Byte i holds i * 7 truncated to 8 bits, so reading from a wrong offset shows up as wrong
     * content.
     */
    private val bytes = ByteArray(1_000) { (it * 7).toByte() }
    private val path = Files.createTempFile("recording", ".ts").also { Files.write(it, bytes); it.toFile().deleteOnExit() }

    /**
     * Reads chunk-sized pieces until end of input, appending only the bytes each call filled; any
     * Failed result fails the test through assertIs.
     */
    private suspend fun RecordingFileReader.readAll(chunk: Int): ByteArray {
        val out = mutableListOf<Byte>()
        val buffer = ByteArray(chunk)
        while (true) {
            val read = assertIs<RecordingFileResult.Ok<Int>>(read(buffer, 0, chunk)).value
            if (read == RECORDING_END_OF_INPUT) return out.toByteArray()
            out += buffer.take(read)
        }
    }

    @Test
    fun `reads a range through the read-ahead buffer, then to the end of the file`() = runTest {
        var fileReads = 0
        val local = LocalRecordingFileOpener(path)
        // Wraps each opened file so that every call to its read bumps fileReads.
        val counting = object : RecordingFileOpener {
            override suspend fun openRecording(): RecordingFileResult<RecordingFile> {
                val file = (local.openRecording() as RecordingFileResult.Ok).value
                return RecordingFileResult.Ok(object : RecordingFile by file {
                    override suspend fun read(position: Long, destination: ByteArray, destinationOffset: Int, length: Int) =
                        file.read(position, destination, destinationOffset, length).also { fileReads++ }
                })
            }
        }
        val reader = createRecordingFileReader(counting, readAheadBytes = 64)
        assertEquals(100L, assertIs<RecordingFileResult.Ok<Long>>(reader.open(100, 500)).value)
        assertContentEquals(bytes.copyOfRange(100, 600), reader.readAll(10))
        // The range 100 to 600 is 500 bytes: seven full 64-byte refills cover 448 and an eighth
        // reads the last 52; the next refill asks for 0 bytes and reports end of input without a
        // file read, so the count is exactly 8.
        assertEquals(8, fileReads)
        assertIs<RecordingFileResult.Ok<Unit>>(reader.close())

        // The same reader reopens after close; from 900 with no length it yields the last 100
        // bytes even though each chunk asks for 4,096.
        assertTrue(reader.open(900, null) is RecordingFileResult.Ok)
        assertContentEquals(bytes.copyOfRange(900, 1_000), reader.readAll(4_096))
        reader.close()
    }

    @Test
    fun `a missing recording fails to open`() = runTest {
        val reader = createRecordingFileReader(LocalRecordingFileOpener(path.resolveSibling("missing.ts")))
        // A missing file fails at open with FILE_UNAVAILABLE.
        assertEquals(TvheadendFailure.FILE_UNAVAILABLE, assertIs<RecordingFileResult.Failed>(reader.open(0, null)).failure)
    }
}
