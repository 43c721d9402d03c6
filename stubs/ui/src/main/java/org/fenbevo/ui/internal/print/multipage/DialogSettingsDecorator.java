// Host stand-in: the dialog settings wrapper of the host's print preview.
package org.fenbevo.ui.internal.print.multipage;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * Hands everything on to the wrapped settings and marks itself dirty on every put, so that a
 * preview job can tell that the settings changed after it was scheduled.
 */
public class DialogSettingsDecorator implements IDialogSettings {

    private final IDialogSettings settings;

    private boolean dirty = false;

    public DialogSettingsDecorator(IDialogSettings settings) {
        this.settings = settings;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public IDialogSettings addNewSection(String name) {
        return settings.addNewSection(name);
    }

    public void addSection(IDialogSettings section) {
        settings.addSection(section);
    }

    public String get(String key) {
        return settings.get(key);
    }

    public String[] getArray(String key) {
        return settings.getArray(key);
    }

    public boolean getBoolean(String key) {
        return settings.getBoolean(key);
    }

    public double getDouble(String key) throws NumberFormatException {
        return settings.getDouble(key);
    }

    public float getFloat(String key) throws NumberFormatException {
        return settings.getFloat(key);
    }

    public int getInt(String key) throws NumberFormatException {
        return settings.getInt(key);
    }

    public long getLong(String key) throws NumberFormatException {
        return settings.getLong(key);
    }

    public String getName() {
        return settings.getName();
    }

    public IDialogSettings getSection(String sectionName) {
        return settings.getSection(sectionName);
    }

    public IDialogSettings[] getSections() {
        return settings.getSections();
    }

    public void load(Reader reader) throws IOException {
        settings.load(reader);
    }

    public void load(String fileName) throws IOException {
        settings.load(fileName);
    }

    public void put(String key, String[] value) {
        settings.put(key, value);
        dirty = true;
    }

    public void put(String key, double value) {
        settings.put(key, value);
        dirty = true;
    }

    public void put(String key, float value) {
        settings.put(key, value);
        dirty = true;
    }

    public void put(String key, int value) {
        settings.put(key, value);
        dirty = true;
    }

    public void put(String key, long value) {
        settings.put(key, value);
        dirty = true;
    }

    public void put(String key, String value) {
        settings.put(key, value);
        dirty = true;
    }

    public void put(String key, boolean value) {
        settings.put(key, value);
        dirty = true;
    }

    public void save(Writer writer) throws IOException {
        settings.save(writer);
    }

    public void save(String fileName) throws IOException {
        settings.save(fileName);
    }

}
