/*
 * Receives onDone once a settings panel is saved or cancelled.
 */
package seltato;

public interface SettingsListener
{

    void onDone();

}
