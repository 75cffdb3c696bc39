// Stand-in for the Tvheadend server's recording file access: no server runs here, so this reads a
// recording from a local file, for the tests and the example; it is not shipped.
package at.torbevo.tvheadend.sdk.playback.stubs

import at.torbevo.tvheadend.sdk.playback.RECORDING_END_OF_INPUT
import at.torbevo.tvheadend.sdk.playback.RecordingFile
import at.torbevo.tvheadend.sdk.playback.RecordingFileOpener
import at.torbevo.tvheadend.sdk.playback.RecordingFileResult
import at.torbevo.tvheadend.sdk.playback.TvheadendFailure
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path

class LocalRecordingFileOpener(private val path: Path) : RecordingFileOpener {
    override suspend fun openRecording(): RecordingFileResult<RecordingFile> =
        if (Files.isRegularFile(path)) {
            RecordingFileResult.Ok(LocalRecordingFile(FileChannel.open(path)))
        } else {
            RecordingFileResult.Failed(TvheadendFailure.FILE_UNAVAILABLE)
        }

    private class LocalRecordingFile(private val channel: FileChannel) : RecordingFile {
        override val sizeBytes: Long get() = channel.size()

        override suspend fun seek(position: Long): RecordingFileResult<Long> =
            RecordingFileResult.Ok(position.coerceIn(0L, channel.size()))

        override suspend fun read(
            position: Long,
            destination: ByteArray,
            destinationOffset: Int,
            length: Int,
        ): RecordingFileResult<Int> {
            val read = channel.read(ByteBuffer.wrap(destination, destinationOffset, length), position)
            return RecordingFileResult.Ok(if (read < 0) RECORDING_END_OF_INPUT else read)
        }

        override suspend fun close(): RecordingFileResult<Unit> {
            channel.close()
            return RecordingFileResult.Ok(Unit)
        }
    }
}
