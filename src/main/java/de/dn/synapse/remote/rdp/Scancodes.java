package de.dn.synapse.remote.rdp;

import java.util.HashMap;
import java.util.Map;

/**
 * RFB speaks X11 keysyms, RDP hardware scancodes (RDP is a physical keyboard protocol,
 * independent of the local layout). This maps a browser KeyboardEvent.code - which names
 * the physical key position - to that scancode, so the remote gets the layout-correct
 * keycodes the same way Windows itself interprets a physical keyboard. The layout of the
 * local machine therefore plays no role.
 */
final class Scancodes {

    /** Hardware scancode; {@code extended} marks the 0xE0-prefixed keys. */
    record Key(int code, boolean extended) {
    }

    /** Keys that are sent on their own, for example for Ctrl+Alt+Del. */
    static final Key CONTROL_LEFT = new Key(0x1D, false);
    static final Key ALT_LEFT = new Key(0x38, false);
    /**
     * Equal, as a record, to the table's entry for "Delete", so either can be compared with the
     * other.
     */
    static final Key DELETE = new Key(0x53, true);
    static final Key NUM_LOCK = new Key(0x45, false);

    /**
     * Must stay above the static block: static initializers run in textual order, and the block
     * fills this map through plain and extended.
     */
    private static final Map<String, Key> BY_CODE = new HashMap<>();

    /** X11 keysym -> KeyboardEvent.code for the non-printable keys. */
    private static final Map<Integer, String> CODE_BY_KEYSYM = new HashMap<>();

    private Scancodes() {
    }

    /** The scancode for a KeyboardEvent.code, or {@code null} when it has none. */
    static Key of(String code) {
        return code == null ? null : BY_CODE.get(code);
    }

    /** The scancode for an X11 keysym, or {@code null} when it has none. */
    static Key ofKeysym(int keysym) {
        // A keysym outside the table yields a null name, which of turns into null.
        return of(CODE_BY_KEYSYM.get(keysym));
    }

    private static void plain(int scancode, String... codes) {
        for (int i = 0; i < codes.length; i++) {
            // Names get consecutive codes, codes[i] at scancode + i: Escape 0x01, Digit1 0x02 and
            // so on. Inserting or dropping a name in a call shifts every later key of that call.
            BY_CODE.put(codes[i], new Key(scancode + i, false));
        }
    }

    private static void extended(int scancode, String code) {
        BY_CODE.put(code, new Key(scancode, true));
    }

    static {
        // Main block, contiguous from Escape up to NumpadDecimal
        plain(0x01, "Escape", "Digit1", "Digit2", "Digit3", "Digit4", "Digit5", "Digit6",
                "Digit7", "Digit8", "Digit9", "Digit0", "Minus", "Equal", "Backspace", "Tab",
                "KeyQ", "KeyW", "KeyE", "KeyR", "KeyT", "KeyY", "KeyU", "KeyI", "KeyO", "KeyP",
                "BracketLeft", "BracketRight", "Enter", "ControlLeft",
                "KeyA", "KeyS", "KeyD", "KeyF", "KeyG", "KeyH", "KeyJ", "KeyK", "KeyL",
                "Semicolon", "Quote", "Backquote", "ShiftLeft", "Backslash",
                "KeyZ", "KeyX", "KeyC", "KeyV", "KeyB", "KeyN", "KeyM",
                "Comma", "Period", "Slash", "ShiftRight", "NumpadMultiply", "AltLeft", "Space",
                "CapsLock",
                "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10",
                "NumLock", "ScrollLock",
                "Numpad7", "Numpad8", "Numpad9", "NumpadSubtract",
                "Numpad4", "Numpad5", "Numpad6", "NumpadAdd",
                "Numpad1", "Numpad2", "Numpad3", "Numpad0", "NumpadDecimal");
        // ISO layout key, F11/F12 and the Japanese keys
        plain(0x56, "IntlBackslash", "F11", "F12");
        plain(0x70, "KanaMode");
        plain(0x73, "IntlRo");
        plain(0x79, "Convert");
        plain(0x7B, "NonConvert");
        plain(0x7D, "IntlYen");
        // Extended (0xE0-prefixed) keys
        extended(0x1C, "NumpadEnter");
        // Same code as ControlLeft; only the extended flag tells the right key from the left one.
        // AltRight and AltLeft share 0x38 the same way.
        extended(0x1D, "ControlRight");
        extended(0x35, "NumpadDivide");
        extended(0x37, "PrintScreen");
        extended(0x38, "AltRight");
        extended(0x47, "Home");
        extended(0x48, "ArrowUp");
        extended(0x49, "PageUp");
        extended(0x4B, "ArrowLeft");
        extended(0x4D, "ArrowRight");
        extended(0x4F, "End");
        extended(0x50, "ArrowDown");
        extended(0x51, "PageDown");
        extended(0x52, "Insert");
        extended(0x53, "Delete");
        extended(0x5B, "MetaLeft");
        extended(0x5C, "MetaRight");
        extended(0x5D, "ContextMenu");
        // OSLeft and OSRight are second spellings that map to the same scancodes as MetaLeft and
        // MetaRight.
        extended(0x5B, "OSLeft");
        extended(0x5C, "OSRight");

        // Every name here must also exist in BY_CODE, or ofKeysym returns null for that keysym.
        // Several keysyms may share one name: 0xFFEA and 0xFE03 both give AltRight.
        Object[][] keysyms = {
                {0xFF08, "Backspace"}, {0xFF09, "Tab"}, {0xFF0D, "Enter"}, {0xFF1B, "Escape"},
                {0xFFFF, "Delete"}, {0xFF63, "Insert"},
                {0xFF50, "Home"}, {0xFF57, "End"}, {0xFF55, "PageUp"}, {0xFF56, "PageDown"},
                {0xFF51, "ArrowLeft"}, {0xFF52, "ArrowUp"}, {0xFF53, "ArrowRight"}, {0xFF54, "ArrowDown"},
                {0xFFBE, "F1"}, {0xFFBF, "F2"}, {0xFFC0, "F3"}, {0xFFC1, "F4"}, {0xFFC2, "F5"},
                {0xFFC3, "F6"}, {0xFFC4, "F7"}, {0xFFC5, "F8"}, {0xFFC6, "F9"}, {0xFFC7, "F10"},
                {0xFFC8, "F11"}, {0xFFC9, "F12"},
                {0xFFE1, "ShiftLeft"}, {0xFFE2, "ShiftRight"},
                {0xFFE3, "ControlLeft"}, {0xFFE4, "ControlRight"},
                {0xFFE9, "AltLeft"}, {0xFFEA, "AltRight"}, {0xFE03, "AltRight"},
                {0xFFEB, "MetaLeft"}, {0xFFEC, "MetaRight"},
                {0xFFE5, "CapsLock"}, {0xFF7F, "NumLock"}, {0xFF14, "ScrollLock"},
                {0xFF61, "PrintScreen"}, {0xFF67, "ContextMenu"}
        };
        for (Object[] entry : keysyms) {
            CODE_BY_KEYSYM.put((Integer) entry[0], (String) entry[1]);
        }
    }
}
