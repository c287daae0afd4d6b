/*
 * Builds the fixed list of device settings and loads values read back from the device into it. The
 * constructor adds each setting in order with its key, group index, raw bounds, default, lock flag
 * and texts, and links each start threshold to its stop threshold. applyValues first resets every
 * setting to its default and clears changed. Then, for each key/value pair, it finds the first
 * setting with that key, stores the parsed integer and marks it changed.
 */
package app.settings;

import java.util.ArrayList;

import app.util.AppHelpers;

/**
 * Registry of all Bluefly device settings
 */
public class SettingsRegistry
{
    /**
     * The list is public and mutable; applyValues changes its elements in place, so any adapter
     * holding the same Setting objects sees the new values.
     */
    public ArrayList<Setting> settings;

    public SettingsRegistry()
    {
        // Construct settings values
        settings = new ArrayList<Setting>();
        // For BooleanSetting the fourth argument is the default (1 shows as On) and the fifth ends
        // up in Setting.locked.
        settings.add(new BooleanSetting("BAD", 6, "Audio when disconnected", 1, true, "Enable the buzzer when Bluetooth is NOT connected.", ""));
        settings.add(new BooleanSetting("BAC", 6, "Audio when connected", 0, true, "Enable the buzzer when Bluetooth is connected.", ""));

        // BOL is built before BFL because BFL takes it as its reference. Through
        // OffsetThresholdSetting.applyValue, entering 0.20 m/s for BFL sends raw 20 for BFL and
        // 20-5 = 15 (0.15 m/s) for BOL, clamped at 0.
        DecimalSetting loweffset = new DecimalSetting("BOL", 6, "Lift tone stop threshold", "m/s", 0, 1000, 5, false, "Set the lift tone stop threshold.", "This setting is managed by Total Vario.", 100.0, "%.2f", 5);
        OffsetThresholdSetting upperOffset = new OffsetThresholdSetting("BFL", 6, "Lift tone start threshold", "m/s", 5, 1000, 20, true, "Set the lift tone start threshold.\nNote: This will also set BOL with 5 cm/s offset.", "", 100.0, "%.2f", 5, loweffset, 5);
        settings.add(upperOffset);
        settings.add(loweffset);

        settings.add(new SeekBarSetting2("BFQ", 6, "Lift tone base frequency", "Hz", 500, 2000, 1000, true, "Set the the lift tone base frequency.", ""));
        settings.add(new SeekBarSetting2("BFI", 6, "Lift tone sensitivity", "Hz", 0, 1000, 100, true, "Set the lift tone frequency increase for +1 m/s lift.", ""));

        // Same pairing for sink: the BFS default of raw 200 shows 2.00 m/s, and any BFS change
        // also sends BOS as that value minus 5.
        DecimalSetting lowsoffset = new DecimalSetting("BOS", 6, "Sink tone stop threshold", "m/s", 0, 1000, 190, false, "Set the sink tone stop threshold.", "This setting is managed by Total Vario.", 100.0, "%.2f", 5);
        OffsetThresholdSetting upperSoffset = new OffsetThresholdSetting("BFS", 6, "Sink tone start threshold", "m/s", 5, 1000, 200, true, "Set the sink tone start threshold.\nNote: This will also set BOS with 5 cm/s offset.", "", 100.0, "%.2f", 5, lowsoffset,5);
        settings.add(upperSoffset);
        settings.add(lowsoffset);

        settings.add(new SeekBarSetting2("BSQ", 6, "Sink tone base frequency", "Hz", 250, 1000, 400, true, "Set the sink tone base frequency.", ""));
        settings.add(new SeekBarSetting2("BSI", 6, "Sink tone sensitivity", "Hz", 0, 1000, 100, true, "Set the sink tone frequency decrease for -1 m/s sink.", ""));

        // With scale 100 the raw range 10 to 100 shows as 0.10 to 1.00, and the last argument caps
        // input at 90 characters.
        settings.add(new DecimalSetting("BRM", 6, "Lift beep base speed", "", 10, 100, 100, true, "Set the base period of the beep signal.\n0.5 means twice as fast as 1.", "", 100.0, "%.2f", 90));
        // With scale 100 and 99 steps, the seek bar runs from 0.1 to 10.0 in 0.1 increments.
        settings.add(new SeekBarSetting("BSM", 10, "Lift beep speed variation", "", 10, 1000, 100, true, "Set the intensity of beep speed variation.", "", 100.0, "%.1f", 99));
        String[] volume_menu = {"40","60","80","100 (default)"};
        // The labels and raw values are two parallel arrays of four entries each; the default 1000
        // is the last raw value, beside the "100 (default)" label.
        settings.add(new ChoiceSetting("BVL", 6, "Beep volume", 1000, true, "Set the beep signal volume.", "", volume_menu, new int[]{100,200,400,1000}));

        settings.add(new NumberSetting("BTH", 6, "Bluetooth timeout", "s", 180, 10000, 180, true, "Set the maximum time to search for a bluetooth connection after power on.", ""));

        settings.add(new NumberSetting("BHT", 10, "Idle timeout", "s", 0, 10000, 1200, true, "Set the duration after which the device will power-off if not moved.", ""));
        // Scale 10 with "%.1f" makes the default raw 20 show as 2.0 m.
        settings.add(new DecimalSetting("BHV", 10, "Idle motion sensitivity", "m", 0, 10000, 20, true, "Set the minimum vertical motion distance to clear the idle timeout.", "", 10.0, "%.1f", 4));

        settings.add(new BooleanSetting("BLD", 9, "Green LED", 0, true, "Enable the green LED flashing with each lift beep.", ""));
        settings.add(new DecimalSetting("BTT", 11, "Audio toggle threshold", "m/s", 0, 1000, 100, true, "Set the vertical motion threshold for turning the vario sound back on when muted by the button.", "", 100.0, "%.1f", 4));

        String[] protocol_menu = {"PRS (default)","LK8EX1","LXWP0","FlyNet","BFV","BFX"};
        // Six labels and six raw values pair by position; the default 0 is the first value.
        settings.add(new ChoiceSetting("BOM", 7, "Protocol", 0, false, "Change the output protocol.", "This setting is managed by Total Vario.", protocol_menu, new int[]{0,1,2,3,5,6}));

        String[] period_menu = new String[50];
        int[] period_values = new int[50];
        // Entry i is labelled (i+1)*20 ms with value i+1; for example, i=2 gives "60 ms" and 3.
        for (int i=0; i<50; i++) {
            period_menu[i] = AppHelpers.newBuilderWith("").append((i+1)*20).append(" ms").toString();
            period_values[i] = i+1;
        }
        // Only the first label is replaced, to mark value 1, which is the default passed below.
        period_menu[0] = "20 ms (default)";
        settings.add(new ChoiceSetting("BOF", 7, "Output period", 1, false, "Select the data output period.", "This setting is managed by Total Vario.", period_menu, period_values));

        // Scale 1000 makes the default raw 100 show as 0.10.
        settings.add(new DecimalSetting("BFK", 6, "Kalman filter", "", 10, 10000, 100, false, "Change the Kalman filter noise coefficient.", "This setting is locked for safety.", 1000.0, "%.2f", 5));

        // Offset 80000 makes the default raw 21325 show as 101325 Pa and the raw maximum 65535
        // show as 145535. The final 6 is the text length limit.
        settings.add(new OffsetIntegerSetting("BQH", 7, "Output QNH", "Pa", 0, 65535, 21325, false, "Set QNH for output altitude. QNH is only relevant for specific output modes which provide altitude.", "This setting is managed by Total Vario.", 80000, 6));
        settings.add(new BooleanSetting("BBZ", 10, "Experimental buzzer", 0, false, "Enable the experimental buzzer.", "This setting is locked for safety."));
        settings.add(new DecimalSetting("BZT", 10, "Experimental buzzer start threshold", "m/s", 0, 1000, 60, false, "Set the threshold when the experimental buzzer sound will start. Specified as offset below the lift tone start.", "This setting is locked for safety.", 100.0, "%.2f", 5));

        settings.add(new BooleanSetting("BUP", 11, "Pitot sensor", 0, false, "Enable the Pitot pressure sensor if available.", "This setting is managed by Total Vario"));

        // From the stated formula, BRG 207 gives 2000000/208 ≈ 9615 Baud, and BRG 16 on the next
        // line gives 2000000/17 ≈ 117647 Baud.
        settings.add(new NumberSetting("BRB", 8, "UART 1 baud rate", "", 0, 655535, 207, false, "Set BRG for UART1:\n   Baud=2000000/(BRG+1)\nUse 207 for ~ 9600 Baud.", "Basic hardware settings are locked for safety."));
        settings.add(new NumberSetting("BR2", 9, "UART 2 baud rate", "", 0, 655535, 16, false, "Set BRG for UART2:\n   Baud=2000000/(BRG+1)\nUse 16 for ~ 115000 Baud.", "Basic hardware settings are locked for safety."));
        settings.add(new BooleanSetting("BPT", 9, "UART passthrough", 1, false, "Pass UART2 data into UART1", "Basic hardware settings are locked for safety."));
        settings.add(new BooleanSetting("BUR", 9, "UART 1 raw mode", 0, false, "Transfer raw UART1 data", "Basic hardware settings are locked for safety."));
    }

    public void applyValues(ArrayList<String> keys, ArrayList<String> values) {
        for(int i=0; i<settings.size(); i++) {
            Setting s = settings.get(i);
            // Resetting first means a setting missing from the new lists goes back to its default
            // and loses any changed flag from an earlier load.
            s.changed = false;
            s.value = s.defaultValue;
        }
        // The loop stops at the end of the shorter list, so unpaired trailing entries are ignored.
        for(int i=0; i<keys.size() && i<values.size(); i++) {
            String key = keys.get(i);
            Setting setting = null;
            if(settings!=null) {
                // A linear search where the first match wins; an unknown key leaves setting null
                // and its value is skipped. A key repeated in the list is applied each time, so
                // the last value wins.
                for (int ii = 0; ii < settings.size(); ii++) {
                    Setting option = settings.get(ii);
                    if (option.key.equals(key)) {
                        setting = option;
                        break;
                    }
                }
            }
            if(setting!=null) {
                // The text is taken as a raw integer, not display text. Text that is not an
                // integer, such as "1.5", throws NumberFormatException and ends the call with
                // earlier pairs already applied.
                int value = Integer.parseInt(values.get(i));
                setting.value = value;
                setting.changed = true;
            }
        }
    }
}
