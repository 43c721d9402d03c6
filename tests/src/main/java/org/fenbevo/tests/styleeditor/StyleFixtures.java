package org.fenbevo.tests.styleeditor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * What the style and theme tests share.
 */
public class StyleFixtures {

    /**
     * @return a new user style of the type, with the name and the properties (key, value, ...)
     */
    public static IStyle userStyle(String type, String name, String... properties) {
        IStyleSheet sheet = "theme".equals(type) ? MindMapUI.getResourceManager().getUserThemeSheet()
                : MindMapUI.getResourceManager().getUserStyleSheet();
        IStyle style = sheet.createStyle(type);
        style.setName(name);
        for (int i = 0; i < properties.length; i += 2)
            style.setProperty(properties[i], properties[i + 1]);
        sheet.addStyle(style, "theme".equals(type) ? "master-styles" : "normal-styles");
        return style;
    }

    /**
     * @return a style of the sheet with the name, other than the given one, or null
     */
    public static IStyle findByName(IStyleSheet sheet, String name, IStyle other) {
        for (IStyle style : sheet.getAllStyles()) {
            if (name.equals(style.getName()) && style != other)
                return style;
        }
        return null;
    }

    /** Empties the user style and theme sheets. */
    public static void clearUserSheets() {
        for (IStyleSheet sheet : new IStyleSheet[] { MindMapUI.getResourceManager().getUserStyleSheet(),
                MindMapUI.getResourceManager().getUserThemeSheet() }) {
            for (IStyle style : sheet.getAllStyles())
                sheet.removeStyle(style);
        }
    }

    /**
     * Runs a private method (of the target's class or a superclass), the code that a licence check
     * would let run.
     */
    public static Object behindGate(Object target, String methodName, Object... args)
            throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName)
                        && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Runs the Runnable that the class hands to its licence check as its anonymous class of the
     * index, made with what it captures: the enclosing instance first, then the local variables.
     */
    public static void runBehindGate(Class<?> outer, int index, Object... captured)
            throws Exception {
        Constructor<?> constructor = outer.getClassLoader().loadClass(outer.getName() + "$" + index)
                .getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        ((Runnable) constructor.newInstance(captured)).run();
    }

    /** Presses the button with the text. */
    public static void press(Control control, String text) {
        Button button = findButton(control, text);
        if (button == null)
            throw new IllegalArgumentException("No button " + text);
        button.notifyListeners(SWT.Selection, null);
    }

    public static Button findButton(Control control, String text) {
        for (Button button : Workbench.find(control, Button.class)) {
            if (text.equals(button.getText().replace("&", "")))
                return button;
        }
        return null;
    }

}
