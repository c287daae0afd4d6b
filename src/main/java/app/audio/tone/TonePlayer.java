package app.audio.tone;

import android.media.AudioFormat;
import android.media.AudioTrack;

import app.settings2.DeviceCapabilities;
import app.settings2.SettingsStore;

/**
 * TonePlayer - AudioTrack lifecycle manager for variometer tones.
 * 
 * Manages 9 AudioTrack instances, each configured with a WaveTable
 * waveform. Provides playback control with synchronized locking around
 * the public methods.
 * 
 * Key design:
 *   - All 9 tracks created on construction, destroyed on release()
 *   - playTone() selects and starts the appropriate track for a sound type
 *   - playContinuous()/playLooping() handle the low and hold tracks
 *   - Per-track playing flags prevent duplicate starts
 *   - setPlaybackSpeed() changes rate while already playing
 */
public class TonePlayer {

    /** AudioTracks. Created with differing waveforms for each scheme. */
    public AudioTrack trackLow, trackHigh, trackHold,
                       trackSpecial, trackSinkLow, trackSinkMid, trackSinkHigh,
                       trackUp, trackDown;

    /**
     * Playing state flags. Set true on start, false on stop/pause.
     */
    public boolean lowPlaying, highPlaying, holdPlaying,
                     downPlaying, upPlaying, upAltPlaying,
                     specialPlaying, sinkPlaying, sinkMidPlaying, sinkHighPlaying;

    /** Playback rate limits. */
    public int maxRate, minRate;

    /** Structures */
    public final WaveTable toneData;
    /**
     * Tracks are parked at halfBuffer, and the tone loops are placed relative to this centre.
     */
    public final int bufferSize, halfBuffer;

    public TonePlayer(SettingsStore prefs, int frequencyRange, int maximumRate, int bufferSize) {

        // These zeros are overwritten just below; only the flags keep their false start.
        lowPlaying = highPlaying = holdPlaying = false;
        downPlaying = upPlaying = upAltPlaying = false;
        specialPlaying = sinkPlaying = sinkMidPlaying = sinkHighPlaying = false;
        maxRate = minRate = 0;

        maxRate = maximumRate;
        // Every rate later passed to playTrack or setPlaybackSpeed is clamped to minRate..maxRate.
        minRate = frequencyRange;

        this.bufferSize = bufferSize;
        this.halfBuffer = bufferSize / 2;

        toneData = new WaveTable(prefs, bufferSize);

        /* Setup AudioTracks for correct wave shape */
        int stream = prefs.getStream();
        int scheme;
        // The scheme is read once, under the prefs monitor. This instance's waveforms do not
        // follow later changes to the setting.
        synchronized (prefs) { scheme = prefs.soundScheme; }

        // All tracks use a 22050 Hz sample rate. The pitch heard is set later through
        // setPlaybackRate.
        if (scheme == 1) {
            trackDown    = createTrack(stream, toneData.sineLoud,   22050);
            trackUp      = createTrack(stream, toneData.sine,       22050);
            trackSinkLow = createTrack(stream, toneData.sine,       22050);
            trackSinkMid = createTrack(stream, toneData.sine,       22050);
            trackSinkHigh= createTrack(stream, toneData.sineSoft,   22050);
            trackSpecial = createTrack(stream, toneData.sineWide,   22050);
        } else if (scheme == 2) {
            trackDown     = createTrack(stream, toneData.sineLead, 22050);
            trackUp       = createTrack(stream, toneData.sineLag,    22050);
            trackSinkLow  = createTrack(stream, toneData.sineLag,    22050);
            trackSinkMid  = createTrack(stream, toneData.sineLag,    22050);
            trackSinkHigh = createTrack(stream, toneData.sineTail,   22050);
            trackSpecial  = createTrack(stream, toneData.sineTrail,  22050);
        } else {
            trackDown     = createTrack(stream, toneData.sine,       22050);
            trackUp       = createTrack(stream, toneData.sine,       22050);
            trackSinkLow  = createTrack(stream, toneData.sine,       22050);
            trackSinkMid  = createTrack(stream, toneData.sine,       22050);
            trackSinkHigh = createTrack(stream, toneData.sine,       22050);
            trackSpecial  = createTrack(stream, toneData.sineTrail,  22050);
        }
        // The hold, low and high tracks use the same waveforms under every scheme.
        trackHold = createTrack(stream, toneData.sineLag,   22050);
        trackLow  = createTrack(stream, toneData.sineSpread, 22050);
        trackHigh = createTrack(stream, toneData.sineEdge,   22050);
    }

    public synchronized void playTone(int toneType, float volume, int volA, int volB, int offset, int maxneg, boolean algoTrail) {
        /* Guard: no tone while the hold, low or high track is playing */
        if (lowPlaying) return;
        // While hold, low or high is playing, tone requests are dropped entirely, with no speed
        // update either.
        if (highPlaying) return;
        if (holdPlaying) return;

        // Each start path calls stopAllTracks() before setting its flag, so at most one tone flag
        // is ever true. That is why the first-match stop is enough.
        if (toneType == 3) {
            /* down track */
            if (downPlaying) {
                // A repeat of the same type only changes rate and volume; the loop points stay as
                // first set.
                setPlaybackSpeed(volA, volume);
            } else {
                stopAllTracks();
                // Here maxneg sets the loop length after the centre and offset is passed as the
                // loop count. Example: halfBuffer 11008, volB 100 and maxneg 500 loop
                // 10908..11507.
                int start = halfBuffer - volB;
                int end = halfBuffer + (maxneg > 0 ? maxneg : 0) - 1;
                if (maxneg <= 0) { start = 0; end = 2200; }
                playTrack(trackDown, volume, volA, start, end, start, offset);
                downPlaying = true;
            }
        } else if (toneType == 2) {
            /* up track */
            if (upPlaying) {
                setPlaybackSpeed(volA, volume);
            } else {
                stopAllTracks();
                int start = halfBuffer - volB;
                int end = halfBuffer + (maxneg > 0 ? maxneg : 0) - 1;
                if (maxneg <= 0) { start = 0; end = 2200; }
                playTrack(trackUp, volume, volA, start, end, start, offset);
                upPlaying = true;
            }
        } else if (toneType == -1) {
            /* special or low sink track */
            if (algoTrail) {
                if (specialPlaying) {
                    setPlaybackSpeed(volA, volume);
                } else {
                    stopAllTracks();
                    int start = halfBuffer - volB;
                    int end = halfBuffer + (maxneg > 0 ? maxneg : 0) - 1;
                    // The special track's default loop ends at 1760 instead of 2200.
                    if (maxneg <= 0) { start = 0; end = 1760; }
                    playTrack(trackSpecial, volume, volA, start, end, start, offset);
                    specialPlaying = true;
                }
            } else {
                if (sinkPlaying) {
                    setPlaybackSpeed(volA, volume);
                } else {
                    stopAllTracks();
                    int start = halfBuffer - volB;
                    int end = halfBuffer + (maxneg > 0 ? maxneg : 0) - 1;
                    if (maxneg <= 0) { start = 0; end = 2200; }
                    playTrack(trackSinkLow, volume, volA, start, end, start, offset);
                    sinkPlaying = true;
                }
            }
        } else if (toneType == -2) {
            /* mid sink track */
            if (sinkMidPlaying) {
                setPlaybackSpeed(volA, volume);
            } else {
                stopAllTracks();
                int start = halfBuffer - volB;
                int end = halfBuffer + (maxneg > 0 ? maxneg : 0) - 1;
                if (maxneg <= 0) { start = 0; end = 2200; }
                playTrack(trackSinkMid, volume, volA, start, end, start, offset);
                sinkMidPlaying = true;
            }
        } else if (toneType == -3) {
            /* high sink track */
            if (sinkHighPlaying) {
                setPlaybackSpeed(volA, volume);
            } else {
                stopAllTracks();
                int start = halfBuffer - volB;
                int end = halfBuffer + (maxneg > 0 ? maxneg : 0) - 1;
                if (maxneg <= 0) { start = 0; end = 2200; }
                playTrack(trackSinkHigh, volume, volA, start, end, start, offset);
                sinkHighPlaying = true;
            }
        } else if (toneType == 0) {
            /* up track, loop length from the rate */
            if (upAltPlaying) {
                setPlaybackSpeed(volA, volume);
            } else {
                stopAllTracks();
                int start = halfBuffer + 0;
                // For type 0 the loop length equals the rate. For example, volA 3000 with
                // halfBuffer 11008 loops 11008..14007. This path shares trackUp with type 2 but
                // uses its own flag. Any other toneType does nothing.
                int end = halfBuffer + volA - 1;
                if (volA <= 0) { start = 0; end = 2200; }
                playTrack(trackUp, volume, volA, start, end, start, offset);
                upAltPlaying = true;
            }
        }
    }

    /** Stops all tracks and frees AudioTrack resources. */
    public synchronized void release() {
        // stopAllTracks() does not cover hold, low or high, so one of those, if playing, is
        // stopped separately below.
        stopAllTracks();
        try {
            if (holdPlaying) { trackHold.pause(); trackHold.flush(); trackHold.stop(); holdPlaying = false; }
            else if (lowPlaying) { trackLow.pause(); trackLow.flush(); trackLow.stop(); lowPlaying = false; }
            else if (highPlaying) { trackHigh.pause(); trackHigh.flush(); trackHigh.stop(); highPlaying = false; }
        } catch (IllegalStateException ignored) {}

        /* Release resources of all AudioTracks */
        trackSinkHigh.release();
        // After these release calls the instance cannot play again.
        trackSinkMid.release();
        trackSinkLow.release();
        trackSpecial.release();
        trackUp.release();
        trackDown.release();
        trackHold.release();
        trackLow.release();
        trackHigh.release();
    }

    /** Creates a static mono 16-bit AudioTrack on the given stream; null if creation fails. */
    public final AudioTrack createTrack(int stream, short wavetable[], int sampleRate) {
        AudioTrack track = null;
        try {
            /* Create track */
            int tracksize = bufferSize + bufferSize;
            // The size is in bytes. bufferSize 16-bit samples need twice that many bytes.
            track = new AudioTrack(stream, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    tracksize, AudioTrack.MODE_STATIC);

            /* Configure newly created track */
            try {
                DeviceCapabilities.setTrackVolume(track, 0.5f);
                // In MODE_STATIC the whole wave table is written once here. Later playback only
                // moves the head and the loop points.
                track.write(wavetable, 0, bufferSize);
                // The head is parked at the centre and paused, so the first play starts from a
                // known position.
                track.setPlaybackHeadPosition(halfBuffer);
                track.pause();

            } catch (Exception e) {
            }

        } catch (IllegalArgumentException e) {
        }
        // This returns null if the constructor rejected the arguments. A failure during
        // configuration still returns the track.
        return track;
    }

    /**
     * Starts the low track at rate 9000 over the whole wave table.
     *
     * @param volume  0.0 to 1.0
     * @param maxneg  loop count
     */
    public synchronized void playContinuous(float volume, int maxneg) {
        /* Stop other tones, pause hold and high tracks */
        stopAllTracks();
        // Hold and high are paused rather than stopped, so their positions are kept.
        pauseTrackC();
        pauseHighTrack();

        if (lowPlaying) {
            /* Already playing - just update speed */
            setPlaybackSpeed(9000, volume);
            return;
        }

        /* Start continuous track */
        int count = toneData.mTotalSlots;
        // The loop spans the whole table. playTrack clamps the end to bufferSize - 1 if totalSlots
        // is larger.
        playTrack(trackLow, volume, 9000, 0, count, 0, maxneg);
        lowPlaying = true;
    }

    /**
     * Starts the hold track looping a segment around the buffer center.
     *
     * @param volume   0.0 to 1.0
     * @param rate     playback rate for the looping segment
     * @param offset   loop start distance before the buffer center
     * @param duration loop length after the buffer center (0 = default loop)
     * @param maxneg   loop count
     */
    public synchronized void playLooping(float volume, int rate, int offset, int duration, int maxneg) {
        /* Stop other tones */
        stopAllTracks();

        // Unlike playContinuous, this does not pause low or high. setPlaybackSpeed still picks
        // hold first.
        if (holdPlaying) {
            /* Already playing - just update speed */
            setPlaybackSpeed(rate, volume);
            return;
        }

        /* Start looping*/
        int start = halfBuffer - offset;
        // A duration of 0 or less falls back to the default loop 0..2200.
        int end = halfBuffer + (duration > 0 ? duration : 0) - 1;
        if (duration <= 0) { start = 0; end = 2200; }
        playTrack(trackHold, volume, rate, start, end, start, maxneg);
        holdPlaying = true;
    }

    /**
     * Internal helper: configures and starts an AudioTrack.
     *
     * @param track    AudioTrack to start
     * @param volume   0.0 to 1.0
     * @param rate     playback rate
     * @param lpStart  loop start position (clamped to 0)
     * @param lpEnd    loop end position (clamped to bufferSize-1)
     * @param headStart playback head start position
     * @param maxneg   loop count
     */
    public final void playTrack(AudioTrack track, float volume, int rate, int lpStart, int lpEnd, int headStart, int maxneg) {
        // A rate of 0 or less returns before any clamping, so nothing starts. If minRate exceeds
        // maxRate, minRate wins.
        if (rate <= 0) return;
        if (rate > maxRate) rate = maxRate;
        if (rate < minRate) rate = minRate;
        // Volumes above 0.99 are raised to AudioTrack's maximum.
        if (volume > 0.99) volume = AudioTrack.getMaxVolume();
        if (volume < 0) volume = 0;
        if (lpStart < 0) lpStart = 0;
        if (lpEnd > bufferSize - 1) lpEnd = bufferSize - 1;
        // The null check comes after the clamps, so a track that failed in createTrack is simply
        // skipped.
        if (track == null) return;

        DeviceCapabilities.setTrackVolume(track, volume);
        track.setPlaybackRate(rate);
        track.setPlaybackHeadPosition(headStart);
        // The head is placed at the loop start before the loop points are set.
        track.setLoopPoints(lpStart, lpEnd, maxneg);
        try { track.play(); } catch (IllegalStateException ignored) {
            /* Track may have been released or not initialized */
        }
    }

    /** Pauses the high track if playing. */
    public synchronized void pauseHighTrack() {
        if (highPlaying) {
            trackHigh.pause(); highPlaying = false;
        }
    }

    /** Pauses the low track if playing. */
    public synchronized void pauseTrackA() {
        if (lowPlaying) {
            trackLow.pause(); lowPlaying = false;
        }
    }

    /**
     * Stops the tone tracks using the first-match pattern: checks playing
     * flags in order and stops the first match found.
     */
    public synchronized void stopAllTracks() {
        try {
            // flush only acts on a paused or stopped track, so pause comes first.
            if (downPlaying) {
                trackDown.pause(); trackDown.flush(); trackDown.stop(); downPlaying = false;
            } else if (upPlaying) {
                trackUp.pause(); trackUp.flush(); trackUp.stop(); upPlaying = false;
            } else if (upAltPlaying) {
                trackUp.pause(); trackUp.flush(); trackUp.stop(); upAltPlaying = false;
            } else if (sinkPlaying) {
                trackSinkLow.pause(); trackSinkLow.flush(); trackSinkLow.stop(); sinkPlaying = false;
            } else if (specialPlaying) {
                trackSpecial.pause(); trackSpecial.flush(); trackSpecial.stop(); specialPlaying = false;
            } else if (sinkMidPlaying) {
                trackSinkMid.pause(); trackSinkMid.flush(); trackSinkMid.stop(); sinkMidPlaying = false;
            } else if (sinkHighPlaying) {
                trackSinkHigh.pause(); trackSinkHigh.flush(); trackSinkHigh.stop(); sinkHighPlaying = false;
            }
        } catch (IllegalStateException ignored) {}
    }

    /** Pauses the hold track if playing. */
    public synchronized void pauseTrackC() {
        if (holdPlaying) {
            trackHold.pause(); holdPlaying = false;
        }
    }

    /**
     * Changes the playback speed (and volume) of the currently playing track
     * without stopping it.
     *
     * Finds the active track using the first-match cascade pattern:
     *   trackHold -> trackLow (low or high flag) -> trackDown -> trackUp/Alt -> trackSpecial
     *   -> trackSinkLow -> trackSinkMid -> trackSinkHigh
     *
     * If no track is currently playing, does nothing.
     */
    public final void setPlaybackSpeed(int rate, float volume) {
        // This uses the same clamps as playTrack. It is not synchronized itself and is called only
        // from synchronized methods in this class.
        if (rate <= 0) return;
        if (rate > maxRate) rate = maxRate;
        if (rate < minRate) rate = minRate;
        if (volume > 0.99) volume = AudioTrack.getMaxVolume();
        if (volume < 0) volume = 0;

        AudioTrack track;
        if (holdPlaying) {
            track = trackHold;
        } else if (lowPlaying || highPlaying) {
            track = trackLow;
        } else if (downPlaying) {
            track = trackDown;
        } else if (upPlaying || upAltPlaying) {
            track = trackUp;
        } else if (specialPlaying) {
            track = trackSpecial;
        } else if (sinkPlaying) {
            track = trackSinkLow;
        } else if (sinkMidPlaying) {
            track = trackSinkMid;
        } else if (sinkHighPlaying) {
            track = trackSinkHigh;
        } else {
            /* No track is playing */
            return;
        }
        // Only rate and volume change. The position and loop points of the running track are kept.
        track.setPlaybackRate(rate);
        DeviceCapabilities.setTrackVolume(track, volume);
    }
}
