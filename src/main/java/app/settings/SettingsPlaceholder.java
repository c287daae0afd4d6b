/*
 * Declares an empty class with no fields, constructors or methods.
 */
package app.settings;

public class SettingsPlaceholder
{
}
