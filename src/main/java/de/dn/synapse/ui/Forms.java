package de.dn.synapse.ui;

import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextArea;
import de.dn.jsd.widgets.TextField;

/**
 * Kleine Feld-Fabriken für Formulare. Alle schreiben ihren Wert bei Eingabe
 * (entprellt, 150 ms) und Änderung in das Feld zurück – so liest der
 * Controller bei der Handlung immer den aktuellen Stand.
 */
public final class Forms {

    private Forms() {}

    /** Einzeiliges Feld mit Beschriftung und stabiler Testkennung. */
    public static TextField field(String label, String value, String testId) {
        // A null value shows an empty field.
        TextField f = new TextField(value == null ? "" : value).label(label).testId(testId);
        // Input events are debounced by 150 ms. Change events write back at once, so the committed
        // value is kept even while an input update is still pending.
        f.onInput(ev -> f.value(ev.value()), 150);
        f.onChange(ev -> f.value(ev.value()));
        return f;
    }

    /** Hängt ein bereits angelegtes Feld an die Rückschreib­kette. */
    public static TextField bound(TextField f) {
        // Registers the same write-back handlers as field() on a field built elsewhere.
        f.onInput(ev -> f.value(ev.value()), 150);
        f.onChange(ev -> f.value(ev.value()));
        return f;
    }

    /** Mehrzeiliges Feld mit fester Zeilenzahl. */
    public static TextArea area(String label, String value, int rows, String testId) {
        TextArea a = new TextArea(value == null ? "" : value).label(label).rows(rows).testId(testId);
        a.onInput(ev -> a.value(ev.value()), 150);
        a.onChange(ev -> a.value(ev.value()));
        return a;
    }

    /** Ankreuzfeld mit Beschriftung. */
    public static Checkbox checkbox(String label, boolean checked, String testId) {
        Checkbox c = new Checkbox(label).checked(checked).testId(testId);
        // Writes back the checked state, not a value.
        c.onChange(ev -> c.checked(ev.checked()));
        return c;
    }

    /** Auswahlliste mit Beschriftung und vorgewähltem Wert. */
    public static Select select(String label, String value, String testId, Select.Entry... opts) {
        Select s = new Select().options(opts).value(value).label(label).testId(testId);
        // Only change events write back; a selection has no typing to debounce.
        s.onChange(ev -> s.value(ev.value()));
        return s;
    }
}
