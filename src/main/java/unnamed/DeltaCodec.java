/*
 * Records a car's position and heading as a compact stream of per-sample deltas, then replays that
 * stream onto a car by linear interpolation. recordFrame quantises the car's pose into a KeyFrame
 * and appends only fields that moved against the last written frame. interpolate reads the same
 * bytes through nextFrame, which rebuilds absolute frames by summing deltas into scratchFrame, and
 * blends between the two frames around the playback time. Writing advances length and reading
 * advances readPos over one shared buffer.
 */
package unnamed;

public final class DeltaCodec {

    /**
     * Count of valid bytes; writes append here, and decoding ends when readPos reaches it.
     */
    public int length;
    private byte[] buffer;
    public int readPos;
    private long accumulatedTime;
    private long timeMs;
    private boolean initialized;
    private boolean stopped;
    private KeyFrame currentFrame;
    /**
     * The last frame actually written, so each delta is measured against it rather than against
     * the previous sample.
     */
    private KeyFrame lastFrame;
    private int[] deltas;
    private long elapsed;
    private KeyFrame fromFrame;
    private KeyFrame toFrame;
    private boolean started;
    private KeyFrame scratchFrame;

    /**
     * Wraps an existing stream for playback; every byte of input counts as recorded data.
     */
    public DeltaCodec(byte[] input) {
        length = 0;
        readPos = 0;
        accumulatedTime = 0L;
        currentFrame = new KeyFrame();
        lastFrame = new KeyFrame();
        deltas = new int[8];
        elapsed = 0L;
        fromFrame = new KeyFrame();
        toFrame = new KeyFrame();
        scratchFrame = new KeyFrame();
        buffer = input;
        length = input.length;
    }

    public DeltaCodec() {
        length = 0;
        readPos = 0;
        accumulatedTime = 0L;
        currentFrame = new KeyFrame();
        lastFrame = new KeyFrame();
        deltas = new int[8];
        elapsed = 0L;
        fromFrame = new KeyFrame();
        toFrame = new KeyFrame();
        scratchFrame = new KeyFrame();
        buffer = new byte[8640];
    }

    /**
     * Writes the low seven bits of value in one byte; a nonzero flagMask sets that byte's top bit
     * and appends the mask as two big-endian bytes. For example, value 5 with mask 0x0102 gives
     * 0x85, 0x01, 0x02.
     */
    public final void writeFlagged(long value, int flagMask) {
        byte b = (byte) value;
        if (flagMask != 0) {
            writeByte((byte) (b | 0xffffff80));
            writeShort(flagMask);
        } else {
            writeByte((byte) (b & 0x7f));
        }
    }

    /**
     * Reverses writeFlagged by packing the seven value bits above the 16 mask bits, so 0x85, 0x01,
     * 0x02 reads back as 0x050102; when the top bit is clear the low 16 bits are zero.
     */
    public final int readInt() {
        int i = readByte() & 0xff;
        int j = 0;
        if ((i & 0xffffff80) != 0)
            j = readShort() & 0xffff;
        return ((i & 0x7f) << 16) | j;
    }

    /**
     * Trims the buffer to length and returns the internal array itself; a later write grows it
     * again.
     */
    public final byte[] toByteArray() {
        if (buffer.length != length) {
            byte[] trimmed = new byte[length];
            System.arraycopy(buffer, 0, trimmed, 0, trimmed.length);
            buffer = trimmed;
        }
        return buffer;
    }

    private void writeByte(byte value) {
        if (length >= buffer.length - 1) {
            byte[] expanded = new byte[buffer.length + 4320];
            System.arraycopy(buffer, 0, expanded, 0, buffer.length);
            buffer = expanded;
        }
        buffer[length++] = value;
    }

    private void writeShort(int value) {
        writeByte((byte) (value >> 8 & 0xff));
        writeByte((byte) (value & 0xff));
    }

    private byte readByte() {
        return buffer[readPos++];
    }

    private int readShort() {
        // The high byte is not masked, so it sign-extends and deltas can be negative.
        return buffer[readPos++] << 8 | buffer[readPos++] & 0xff;
    }

    public final void finish() {
        stopped = true;
    }

    // Each record: a flag byte (bits 0-3 changed fields, 0x10 two-byte deltas,
    // 0x20 two-byte time delta), the deltas, then the time delta.
    public final void recordFrame(long elapsedUs, Car car) {
        if (stopped)
            return;
        // A sample is taken only after 209715 units of elapsed time have built up; smaller calls
        // just add to the total.
        accumulatedTime += elapsedUs;
        if (accumulatedTime < 209715L)
            return;
        timeMs += accumulatedTime;
        accumulatedTime = 0L;
        currentFrame.x = (short) (car.pos.x >> 20);
        currentFrame.y = (short) (car.pos.y >> 20);
        currentFrame.z = (short) (car.pos.z >> 20);
        currentFrame.heading = (short) ((car.heading << 7) / 3294198L);
        int changed = 0;
        byte flags = 0;
        currentFrame.time = (int) ((timeMs * 1000L) >> 20);
        // The first sample is stamped 4199 and copied into lastFrame, so it writes nothing and its
        // pose becomes the base that all later deltas build on.
        if (!initialized) {
            currentFrame.time = 4199;
            lastFrame.copyFrom(currentFrame);
            initialized = true;
        }
        if (lastFrame.x != currentFrame.x) {
            flags = (byte) (flags | 1);
            deltas[changed++] = currentFrame.x - lastFrame.x;
        }
        if (lastFrame.y != currentFrame.y) {
            flags = (byte) (flags | 2);
            deltas[changed++] = currentFrame.y - lastFrame.y;
        }
        if (lastFrame.z != currentFrame.z) {
            flags = (byte) (flags | 4);
            deltas[changed++] = currentFrame.z - lastFrame.z;
        }
        if (lastFrame.heading != currentFrame.heading) {
            flags = (byte) (flags | 8);
            // The heading delta is narrowed to a byte, so it wraps into -128..127.
            deltas[changed++] = (byte) (currentFrame.heading - lastFrame.heading);
        }
        int maxDelta = 0;
        int i = 0;
        for (; i < changed; i++)
            if (Math.abs(deltas[i]) > maxDelta)
                maxDelta = Math.abs(deltas[i]);

        // Small moves return without updating lastFrame, so later deltas keep measuring from the
        // last written frame and the time delta covers every skipped sample.
        if (maxDelta < 10)
            return;
        int timeDelta;
        if ((timeDelta = currentFrame.time - lastFrame.time) > 255)
            flags = (byte) (flags | 0x20);
        // One width serves all deltas of a record. For example, x moving from 100 to 103 and z
        // from 100 to 112 gives flags 0x05, deltas 3 and 12, and bytes 0x05, 0x03, 0x0C, followed
        // by the time byte.
        if (maxDelta > 127) {
            writeByte((byte) (flags | 0x10));
            for (int j = 0; j < changed; j++)
                writeShort(deltas[j]);

        } else {
            writeByte(flags);
            for (int k = 0; k < changed; k++)
                writeByte((byte) (deltas[k] & 0xff));

        }
        if (timeDelta > 255)
            writeShort(timeDelta);
        else
            writeByte((byte) (timeDelta & 0xff));
        lastFrame.copyFrom(currentFrame);
    }

    public final void interpolate(long elapsedUs, Car car) {
        // The first call seeds all three frames from the car's current pose with the same 4199
        // stamp, so playback must start from the recorded starting pose.
        if (!started) {
            scratchFrame.x = (short) (car.pos.x >> 20);
            scratchFrame.y = (short) (car.pos.y >> 20);
            scratchFrame.z = (short) (car.pos.z >> 20);
            scratchFrame.heading = (short) ((car.heading << 7) / 3294198L);
            scratchFrame.time = 4199;
            fromFrame.copyFrom(scratchFrame);
            toFrame.copyFrom(scratchFrame);
            started = true;
        }
        elapsed += elapsedUs;
        int targetTime = (int) ((elapsed * 1000L) >> 20);
        // Decodes records until the target frame reaches the playback time, moving the old target
        // into fromFrame each time.
        for (; toFrame.time < targetTime; toFrame.copyFrom(nextFrame(car)))
            fromFrame.copyFrom(toFrame);

        int duration = toFrame.time - fromFrame.time;
        int offset = targetTime - fromFrame.time;
        // progress is offset/duration in 20-bit fixed point, and zero when the times are equal.
        // For example, from 4199 to 4399 with a target of 4299 gives 524288, so x moving from 10
        // to 14 lands on 12 << 20.
        long progress = duration == 0 ? 0L : ((long) offset << 20) / duration;
        car.pos.x = ((long) fromFrame.x << 20)
                + ((toFrame.x - fromFrame.x) * progress);
        car.pos.y = ((long) fromFrame.y << 20)
                + ((toFrame.y - fromFrame.y) * progress);
        car.pos.z = ((long) fromFrame.z << 20)
                + ((toFrame.z - fromFrame.z) * progress);
        car.heading = (((fromFrame.heading << 20) + ((toFrame.heading - fromFrame.heading) * progress)) * 3294198L) >> 27;
    }

    private KeyFrame nextFrame(Car car) {
        // Past the end, the frame time becomes the largest int, which stops the loop in
        // interpolate, and the car is flagged as finished.
        if (readPos >= length) {
            scratchFrame.time = 0x7fffffff;
            car.replayEnded = true;
            return scratchFrame;
        }
        byte flags;
        // Bit 0x10 means every changed field carries a two-byte signed delta.
        if (((flags = readByte()) & 0x10) == 16) {
            if ((flags & 1) == 1)
                scratchFrame.x += readShort();
            if ((flags & 2) == 2)
                scratchFrame.y += readShort();
            if ((flags & 4) == 4)
                scratchFrame.z += readShort();
            if ((flags & 8) == 8)
                scratchFrame.heading += readShort();
        } else {
            if ((flags & 1) == 1)
                scratchFrame.x += readByte();
            if ((flags & 2) == 2)
                scratchFrame.y += readByte();
            if ((flags & 4) == 4)
                scratchFrame.z += readByte();
            if ((flags & 8) == 8)
                scratchFrame.heading += readByte();
        }
        if ((flags & 0x20) == 32)
            scratchFrame.time += readShort();
        else
            scratchFrame.time += readByte() & 0xff;
        return scratchFrame;
    }
}
