/*
 * Probes what the device offers: microphone, Bluetooth, GPS, pressure, temperature and proximity
 * sensors, and which AudioTrack sample rates work. One shared instance, made by getInstance, looks
 * up the sensor, audio and location services once in its constructor. The GPS and sensor probes
 * answer false when their manager is null or a call throws. getSupportedAudioConfig builds test
 * tracks through isAudioConfigSupported, which sets their volume through setTrackVolume.
 */
package app.settings2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.List;

public final class DeviceCapabilities {

    public static DeviceCapabilities instance = null;
    public static final Object instanceLock = new Object();

    public final Context appContext;
    public SensorManager sensorManager = null;
    public AudioManager audioManager = null;
    public LocationManager locationManager = null;
    
    /**
     * Each lookup has its own try, so a failure leaves only that manager null, and the probes that
     * need it report false.
     */
    public DeviceCapabilities(Context context) {
        appContext = context.getApplicationContext();
        try {
            sensorManager = (SensorManager)appContext.getSystemService(Context.SENSOR_SERVICE);
        } catch ( Exception e ) { }
        try {
            audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        } catch ( Exception e ) { }
        try {
            locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
        } catch ( Exception e ) { }    
    }
    
    /**
     * Retrieves the singleton instance of {@code DeviceCapabilities}, creating it
     * with the provided application context if it doesn't exist.
     */
    public static DeviceCapabilities getInstance(Context context) {
        // Only the first caller's context is used; later calls return the existing object.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new DeviceCapabilities(context);
            }
            return instance;
        }
    }

    /**
     * Sets the playback volume for an {@code AudioTrack} instance.
     * Uses {@code setVolume(float)} on Lollipop+ and {@code setStereoVolume(float, float)} otherwise.
     */
    public static int setTrackVolume(AudioTrack track, float volume) {
        // Level 21 and above set every channel with setVolume; older releases get the same level
        // on left and right. The AudioTrack status code is returned so the caller can compare it
        // with SUCCESS.
        if ( Build.VERSION.SDK_INT  >= 21 ) { // Lollipop
            return track.setVolume(volume);
        } else {
            return track.setStereoVolume(volume, volume);
        }
    }      

    public boolean hasMicrophone() {
        PackageManager manager = appContext.getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
    
    /**
     * getDefaultAdapter returns null on a device without Bluetooth; whether the adapter is
     * switched on is not checked.
     */
    public boolean hasBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isSpeakerAvailable() {
        // The phone's own speaker plays the tones whenever the audio service is there.
        return audioManager != null;
    }

    public boolean isBuzzerAvailable() {
        // The buzzer is the one of an external vario, reached over Bluetooth.
        return hasBluetooth();
    }

    /**
     * getAllProviders lists providers whether or not they are enabled, so this tells whether GPS
     * exists, not whether it is switched on.
     */
    public boolean hasGps() {
        if ( locationManager == null ) return false;
        try {
            List<String> providers = locationManager.getAllProviders();
            for ( String provider : providers ) {
                if ( provider.equals(LocationManager.GPS_PROVIDER) ) return true;
            }
        } catch ( Exception e ) { }
        return false;
    }  

    public boolean hasPressureSensor() {
        if ( sensorManager == null ) return false;
        try {
            if ( sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null ) return true;
        } catch ( Exception e ) { }
        return false;
    }

    /**
     * Tries the ambient temperature sensor first and falls back to the older temperature type. An
     * exception in the first lookup skips the fallback and gives false.
     */
    public boolean hasTemperatureSensor() {
        if ( sensorManager == null ) return false;
        Sensor sensor = null;
        try {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if ( sensor == null ) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
            }
        } catch ( Exception e ) { }
        return sensor != null;
    }

    public boolean hasProximitySensor() {
        if ( sensorManager == null ) return false;
        try {
            if ( sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null ) return true;
        } catch ( Exception e ) { }
        return false;
    }    

    /**
     * Retrieves the best supported audio configuration by checking different
     * sample rates and channel configurations for compatibility with the {@code AudioTrack} class.
     */
    public int[] getSupportedAudioConfig() {
        // Returns minimum rate, maximum rate and frames per buffer, in that order; without an
        // audio service all three are zero.
        if ( audioManager == null ) return new int[] {0,0,0};
        int minSampleRate;
        int maxSampleRate;
        boolean streamSupported;
        boolean monoSupported;
        try {
            String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            int tempSampleRate = Integer.parseInt(sampleRateStr);
        } catch ( Exception e ) { }
        // 256 is kept when the property is missing, unparsable or zero; the zero check also keeps
        // the division below from failing.
        int framesPerBuffer = 256;
        try {
            String framesPerBufferStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            framesPerBuffer = Integer.parseInt(framesPerBufferStr);    
            if ( framesPerBuffer == 0 ) framesPerBuffer = 256;
        } catch ( Exception e ) { }
        // Rounds 22050 frames down to whole buffers, then doubles for 2-byte 16-bit mono samples.
        // With 256: 22050 / 256 = 86, 86 * 256 = 22016 frames, 44032 bytes, about half a second at
        // 44100 Hz.
        int bufferSize = (22050 / framesPerBuffer) * framesPerBuffer * 2;
        // Scans down from 44100 in steps of 100 for the first rate that both an alarm-stream and a
        // music-stream track accept. That is up to 402 rates, with two test tracks each.
        for ( maxSampleRate = 44100; maxSampleRate >= 4000; maxSampleRate -= 100 ) {
            streamSupported = isAudioConfigSupported(AudioManager.STREAM_ALARM, maxSampleRate, bufferSize);
            monoSupported = isAudioConfigSupported(AudioManager.STREAM_MUSIC, maxSampleRate, bufferSize);
            if ( streamSupported && monoSupported ) break;
        }
        // When no rate passed, the loop leaves maxSampleRate at 3900, which is reported as 0.
        if ( maxSampleRate < 4000 ) {
            maxSampleRate = 0;
        }
        // Scans up from 4000 toward the maximum just found. With maxSampleRate 0 the loop never
        // runs, minSampleRate stays 4000, and the check below turns it into 0 as well.
        for ( minSampleRate = 4000; minSampleRate <= maxSampleRate; minSampleRate += 100 ) {
            streamSupported = isAudioConfigSupported(AudioManager.STREAM_ALARM, minSampleRate, bufferSize);
            monoSupported = isAudioConfigSupported(AudioManager.STREAM_MUSIC, minSampleRate, bufferSize);
            if ( streamSupported && monoSupported ) break;
        }
        if ( minSampleRate > maxSampleRate ) {
            minSampleRate = 0;
        }
        return new int[] { minSampleRate, maxSampleRate, framesPerBuffer };
    }
    
    /**
     * A rate counts as supported when a static-mode mono 16-bit track can be built and accepts a
     * volume change; a construction error or a failed status both give false. Any track built is
     * released in finally, so no test keeps audio resources.
     */
    public final boolean isAudioConfigSupported(int stream, int sampleRate, int bufferSize) {
        boolean result = false;
        AudioTrack audioTrack = null;
        try {  
            audioTrack = new AudioTrack(stream, sampleRate, 
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STATIC);
            if ( setTrackVolume(audioTrack, 0.5f) == AudioTrack.SUCCESS ) result = true;
        } catch ( Exception e ) { 
        } finally {
            if ( audioTrack != null ) audioTrack.release();
        }
        return result;
    }
    
}
