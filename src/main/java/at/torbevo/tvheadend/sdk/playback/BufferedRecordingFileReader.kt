/*
 * Wraps the RecordingFile from the opener: open seeks it to the start and fixes the end of the
 * range, read hands out bytes from an internal buffer and refills it with one file read at the
 * tracked position only once the buffer is empty, and close releases the file. Reading before open
 * fails the checkNotNull with IllegalStateException.
 */
package at.torbevo.tvheadend.sdk.playback

/**
 * Reads a recording from a start position, within an optional length, through a read-ahead
 * buffer refilled from the tracked file position.
 */
internal class BufferedRecordingFileReader(
    private val opener: RecordingFileOpener,
    readAheadBytes: Int,
) : RecordingFileReader {
    private val buffer = ByteArray(readAheadBytes)
    /**
     * bufferStart until bufferEnd is the unread part of the buffer; position is the file offset
     * just past bufferEnd, so the two move together.
     */
    private var bufferStart = 0
    private var bufferEnd = 0
    private var file: RecordingFile? = null
    private var position = 0L
    /**
     * Exclusive file offset where the range ends; null means no limit.
     */
    private var end: Long? = null

    override suspend fun open(position: Long, length: Long?): RecordingFileResult<Long> {
        val opened = when (val result = opener.openRecording()) {
            is RecordingFileResult.Ok -> result.value
            is RecordingFileResult.Failed -> return result
        }
        // Only a successful seek replaces the reader's state, and the range end is based on the
        // position the file reports.
        val sought = opened.seek(position)
        if (sought is RecordingFileResult.Ok) {
            file = opened
            this.position = sought.value
            end = length?.let { sought.value + it }
            bufferStart = 0
            bufferEnd = 0
        }
        return sought
    }

    override suspend fun read(
        destination: ByteArray,
        destinationOffset: Int,
        length: Int,
    ): RecordingFileResult<Int> {
        val file = checkNotNull(file) { "Recording reader is not open" }
        if (bufferStart == bufferEnd) {
            // Never read past the end of the requested range.
            val wanted = minOf(buffer.size.toLong(), (end ?: Long.MAX_VALUE) - position).toInt()
            if (wanted <= 0) return RecordingFileResult.Ok(RECORDING_END_OF_INPUT)
            when (val read = file.read(position, buffer, 0, wanted)) {
                is RecordingFileResult.Failed -> return read
                is RecordingFileResult.Ok -> {
                    // A file read of zero or fewer bytes counts as end of file.
                    if (read.value <= 0) return RecordingFileResult.Ok(RECORDING_END_OF_INPUT)
                    position += read.value
                    bufferStart = 0
                    bufferEnd = read.value
                }
            }
        }
        // A call never spans a refill, so it can return fewer bytes than asked even before the
        // end.
        val count = minOf(length, MAX_RECORDING_READ_BYTES, bufferEnd - bufferStart)
        buffer.copyInto(destination, destinationOffset, bufferStart, bufferStart + count)
        bufferStart += count
        return RecordingFileResult.Ok(count)
    }

    override suspend fun close(): RecordingFileResult<Unit> {
        val file = file ?: return RecordingFileResult.Ok(Unit)
        // The field is cleared before closing, so a second close returns Ok without touching the
        // file.
        this.file = null
        return file.close()
    }
}
