package app.ui.actions;

import android.content.DialogInterface;

import java.io.File;

public class ExportDialogListener implements DialogInterface.OnClickListener
{
    public final File file;
    public final String name;
    public final FileActionActivity controller;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            // which is the index of the chosen dialog item: 0 replays, 1 and 2 look up a related
            // .igc or .gpx file by name, 3 mails and 4 shares. Any other index does nothing.
            if (which == 0)
                this.controller.replayFlight(this.file);
            else if (which == 1)
                this.controller.searchRelatedFile(this.name, ".igc");
            else if (which == 2)
                this.controller.searchRelatedFile(this.name, ".gpx");
            else if (which == 3)
                this.controller.openFile(this.file);
            else if (which == 4)
                this.controller.shareFile(this.file);
        }
        catch (Exception exception)
        {
            // Errors from the selected action are ignored.
        }
    }

    public ExportDialogListener(FileActionActivity controller, File file, String name)
    {
        this.controller = controller;
        this.file = file;
        this.name = name;
    }
}
