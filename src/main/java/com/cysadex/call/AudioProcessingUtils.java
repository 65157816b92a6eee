package com.cysadex.call;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.log.Logger;

import java.util.ArrayList;

import org.koin.java.KoinJavaComponent;

/**
 * Utility class for driver selection.
 */
public class AudioProcessingUtils {
    
    /**
     * Describes which audio processing to use
     *
     */
    public static class DeviceSettings {
        /**
         * In table entries the manufacturer must match, plus either device or model. Null fields
         * never match, and the settings built at runtime use nulls throughout.
         */
        final String manufacturer;
        final String model;
        final String device;
        final boolean software;
        final boolean hardware;
        final boolean resampling;
        
        DeviceSettings(String manufacturer,
                        String model,
                        String device,
                        boolean software,
                        boolean hardware)
        {
            // Entries that don't mention resampling get false.
            this(manufacturer, model, device, software, hardware, false);
        }
        DeviceSettings(String manufacturer,
                        String model,
                        String device,
                        boolean software,
                        boolean hardware,
                        boolean resampling)
        {
            this.manufacturer = manufacturer;
            this.model = model;
            this.device = device;
            this.software = software;
            this.hardware = hardware;
            this.resampling = resampling;
        }
        
        public boolean useNativeResampling()
        {
            return resampling;
        }
        
        public boolean useSoftware()
        {
            return software;
        }

        public boolean useHardware()
        {
            return hardware;
        }
        
        public String toString()
        {
            return "Audio Processing settings: HW=" + hardware + " SW="+software;
        }
    }
    
    private static final Logger log = new Logger(AudioProcessingUtils.class);
    
    private static final ArrayList<DeviceSettings> sDefaults;
    private AudioProcessingUtils() {}    

    static {
        log.i("Registering audio processing defaults");
        // The table is scanned in order and the first match wins. A later entry for the same
        // device therefore has no effect, and its settings are never seen.
        sDefaults = new ArrayList<DeviceSettings>();
        
        sDefaults.add(new DeviceSettings("samsung", null, "GT-N7000", false, false));
        sDefaults.add(new DeviceSettings("samsung", "Nexus S", null, true, false));
        sDefaults.add(new DeviceSettings("samsung", "Nexus S 4G", null, true, false));
        sDefaults.add(new DeviceSettings("HUAWEI", null, "hwU9202L", false, false));
        sDefaults.add(new DeviceSettings("HTC", null, "pyramid", false, false));
        sDefaults.add(new DeviceSettings("HTC", null, "holiday", true, true));        
        sDefaults.add(new DeviceSettings("HTC", null, "evita", true, true));        
	    sDefaults.add(new DeviceSettings("HTC", null, "endeavoru", true, true));
        sDefaults.add(new DeviceSettings("HTC", null, "ville", true, true));
        sDefaults.add(new DeviceSettings("HTC", null, "primo", true, true));
        sDefaults.add(new DeviceSettings("HTC", null, "k2ul", true, true));

        sDefaults.add(new DeviceSettings("HTC", "HTC One M9", null, true, true));
        sDefaults.add(new DeviceSettings("HTC", null, "m7", true, true));

        sDefaults.add(new DeviceSettings("HTC", "HTC_D820ys", null, true, false));

        sDefaults.add(new DeviceSettings("intel", null, "noonhillL", false, false));        
        sDefaults.add(new DeviceSettings("Motorola", "Xoom", null, false, false));
        
        // Software AP and native resampling for these Motorola devices
        sDefaults.add(new DeviceSettings("motorola", "XT1031", null, true, false, true));
        sDefaults.add(new DeviceSettings("motorola", "XT1032", null, true, false, true));
        sDefaults.add(new DeviceSettings("motorola", "XT1033", "falcon_umtsds", true, false, true));
        sDefaults.add(new DeviceSettings("motorola", "XT1034", "falcon_umts", true, false, true));
        sDefaults.add(new DeviceSettings("motorola", "XT1032", null, true, false, true));

        sDefaults.add(new DeviceSettings("Xiaomi", null, "HM2013023", true, false));
        
        // Overrides for the In Focus M320 (software AP for audio)
        sDefaults.add(new DeviceSettings("Foxconn International Holdings Limited", "InFocus M320", null, true, false));
        sDefaults.add(new DeviceSettings("PLUM", "Z406", null, true, false));
    }

    private static DeviceSettings getDefaultDeviceSettings()
    {
        for (DeviceSettings defaultSettings : sDefaults)
        {
            // Comparisons are exact and case-sensitive, so "motorola" and "Motorola" are distinct
            // entries. Device and model are alternatives: either one matching is enough.
            if (null != defaultSettings.manufacturer 
             && defaultSettings.manufacturer.equals(Build.MANUFACTURER)
             && ((null != defaultSettings.device && defaultSettings.device.equals(Build.DEVICE))
                 || (null != defaultSettings.model && defaultSettings.model.equals(Build.MODEL))))
            {
                log.i("Found matching AP defaults for ",
                      defaultSettings.manufacturer, ", ",
                      defaultSettings.device, ", ",
                      defaultSettings.model);
                return defaultSettings;
            }
        }
        
        // Not found so no override available
        return null;
    }
    
    /**
     * If the user has changed the audio processing enabled flags, return those.
     * Otherwise return the device-specific defaults, or hardware AP if there are none.
     * 
     * @return the audio processing settings to use
     */
    public static DeviceSettings getDeviceSettings()
    {
        // User settings apply only when the brand shows the options and the hardware key has been
        // stored. A stored software key alone does not trigger this path. Missing keys default to
        // software off and hardware on.
        if (KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class).showAudioProcessingOptions()
                && Constants.contains("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AudioProcessingHardwareEnabled"))
        {
            boolean software = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AudioProcessingSoftwareEnabled", false);
            boolean hardware = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AudioProcessingHardwareEnabled", true);
            log.i("Using user's explicit settings: hardware ", hardware ? "enabled, " : "disabled, ",
                    "software ", software ? "enabled" : "disabled");
            return new DeviceSettings(null, null, null, software, hardware);
        }
        
        // The device table is consulted only when no user settings apply.
        DeviceSettings settings = getDefaultDeviceSettings();
        if (null != settings)
        {
            return settings;
        }
        
        // Try to use hardware AP unless it is known to be troublesome
        log.i("Attempt to use hardware AP");
        // Fallback when nothing matched: hardware AP only, no software AP and no native
        // resampling.
        return new DeviceSettings(null, null, null, false, true);
    }
    
    /** Whether to use the OpenSLES audio driver
     *
     * @return always {@code false}
     */
    public static boolean useSLESAudio() {
        String mode = "AudioDriver";

        // Device details are logged for diagnostics, but the result is false on every device.
        log.i("Use ",mode, " ",
                Build.MANUFACTURER, " (", Build.DEVICE, ") SDK V", Build.VERSION.SDK_INT);

        return false;
    }

    /** Try to get the desired audio sample rate
     *
     * @param context Activity context
     * @return -1 no change required or sample rate as int
     */
    public static int getDesiredSampleRate(Context context)
    {
        // -1 means "leave unchanged". Only table entries with resampling set query the system, and
        // the user settings from getDeviceSettings() play no part here.
        int sample_rate_value=-1;
        
        DeviceSettings settings = getDefaultDeviceSettings();
        if(settings!=null&& settings.useNativeResampling())
             sample_rate_value = getAudioProperty(context, AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        return sample_rate_value;
        
    }
    
    /** Try to get the desired audio output frames per buffer
     *
     * @param context Activity context
     * @return -1 no change required or frames per buffer as int
     */
    public static int getDesiredOutputFramesPerBuffer(Context context)
    {
        // Same rule as getDesiredSampleRate: -1 unless the matched table entry asks for native
        // resampling.
        int buf_frames_value=-1;
        
        DeviceSettings settings = getDefaultDeviceSettings();
        if(settings!=null&& settings.useNativeResampling())
           buf_frames_value =  getAudioProperty(context, AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        
        return buf_frames_value;
       
    }
       
    /**
     * Helper method to get audio properties via property strings
     * @param context Current context
     * @param property Constant property string
     * @return -1 failed to get properties or integer from properties
     */
    private static int getAudioProperty(Context context,
                                        final String property)
    {
        AudioManager audio_manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // getProperty returns null when the property isn't known on this device; that case is
        // handled below.
        String value = audio_manager.getProperty(property);
        // -1 covers both a null value and a non-numeric one, which matches the callers' "no
        // change" value.
        int int_value = -1;
        if (value!=null)
        {
            // Success
            try
            {
                int_value = Integer.parseInt(value);
            }
            catch (NumberFormatException ex)
            {
                log.e("Requested ", property, " but got back: ", ex);
            }
        }
        else
        {
            log.e("Requested ", property, " but got back null");
        }
        
        log.i(property, " is set to " , Integer.valueOf(int_value));
        
        return int_value;
    }

    /**
     * Helper to enable one of the audio effects
     *
     * @param audioEffect effect reference to enable
     * @param description description of effect for logging
     * @return {@code true} if the effect was successfully enabled
     */
    private static boolean enable(AudioEffect audioEffect,String description)
    {
        // A null effect means it couldn't be created for this session, and that counts as not
        // enabled.
        if(audioEffect != null) {
    
            log.i(description, " enabled=", Boolean.valueOf(audioEffect.getEnabled()));
            if(!audioEffect.getEnabled()) {
                int result = audioEffect.setEnabled(true);
                log.i(description, " result =", Integer.valueOf(result));
                // 0 is AudioEffect.SUCCESS; any other status code counts as failure.
                if(result != 0) {
                    return false;
                }
            }
            // An effect that was already enabled also counts as success.
            return true;
        }
    
        return false;
    }
    
    /**
     * Enable AGC, AEC and NS where available
     *
     * @return the effects, each null where it couldn't be created, for the caller to keep and
     *         release with the recorder
     */
    public static AudioEffect[] enableHardwareAudioProcessing(AudioRecord recorder)
    {
        // The effects attach to this recorder's session, so the recorder must already exist.
        int audioSessionId = recorder.getAudioSessionId();

        final boolean isAECAvailable = AcousticEchoCanceler.isAvailable();
        final boolean isAGCAvailable = AutomaticGainControl.isAvailable();
        final boolean isNsAvailable =  NoiseSuppressor.isAvailable();

        log.i("Availability: AEC=", Boolean.valueOf(isAECAvailable),
                " AGC=", Boolean.valueOf(isAGCAvailable), " NS=", Boolean.valueOf(isNsAvailable));

        // create() is called even when isAvailable() was false. In that case it yields null and
        // enable() just skips the effect. The results of enable() are only logged.
        AcousticEchoCanceler echoCanceler = AcousticEchoCanceler.create(audioSessionId);
        AutomaticGainControl gain = AutomaticGainControl.create(audioSessionId);
        NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(audioSessionId);

        enable(echoCanceler, "aec");
        enable(gain,"agc");
        enable(noiseSuppressor,"ns");
        return new AudioEffect[] {echoCanceler, gain, noiseSuppressor};
    }

}
