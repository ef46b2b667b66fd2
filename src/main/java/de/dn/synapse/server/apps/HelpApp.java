package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.help.HelpTopics;
import de.dn.synapse.search.Search;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.MarkdownView;

import java.util.List;
import java.util.function.Consumer;

/** The help tool - a sidebar of topics (general ones plus one section per program), filtered by a search
 *  field, next to the selected chapter. Opened with a topic argument it starts at that chapter, otherwise
 *  at "erste-schritte".
 *
 *  <p>The page itself is {@link MarkdownView markdown}; links into other topics ({@code hilfe:}) navigate
 *  in place, links into programs ({@code app:}) launch them. */
public final class HelpApp implements OsApp {

    /** The topic to start at, or null for the introduction. */
    private final String topic;

    public HelpApp() {
        this(null);
    }

    public HelpApp(final String topic) {
        this.topic = topic;
    }

    @Override
    public String id() {
        return "help";
    }

    @Override
    public String title() {
        return "Hilfe";
    }

    @Override
    public String icon() {
        return "help";
    }

    @Override
    public OsApp withArgument(final String argument) {
        return new HelpApp(argument);
    }

    @Override
    public Window open(final AppContext context) {
        final Box nav = Box.vertical().gap(2).testId("help-topics");
        final MarkdownView page = new MarkdownView().testId("help-page");
        final TextField filter = Forms.field("", "", "help-filter").placeholder("Thema suchen …");
        // A one-element array so the lambdas can update which chapter is current.
        final String[] shown = {topic != null && !topic.isBlank() ? topic : "erste-schritte"};
        final Window window = new Window("Hilfe").icon(icon()).position(200, 70).size(920, 640)
                .minSize(560, 400).testId("help-window");

        // A one-element holder, because show calls fill before fill is assigned. It must be set
        // before the first show.accept below.
        final Runnable[] fill = new Runnable[1];
        final Consumer<String> show = topicId -> {        // render one chapter (unknown topics → the introduction)
            // A missing or unknown topic id falls back to the introduction, so the page is never
            // blank.
            final String id = HelpTopics.find(context.kernel(), topicId).isPresent()
                    ? topicId : "erste-schritte";
            shown[0] = id;
            page.text(HelpTopics.text(context.kernel(), id));
            HelpTopics.find(context.kernel(), id).ifPresent(found -> window.title("Hilfe – " + found.title()));
            // The whole sidebar is rebuilt so the selected flag moves to the new chapter.
            fill[0].run();                                // the sidebar highlight follows the chapter
        };
        fill[0] = () -> {                                 // the chapter-picker, filtered by the search field
            // Each rebuild starts empty. A group with no matching topic is left out entirely,
            // heading included.
            nav.removeAll();
            final Search.Query query = new Search.Query(filter.value());
            addGroup(nav, "Grundlagen", HelpTopics.general(), query, shown[0], show);
            addGroup(nav, "Programme", HelpTopics.programs(context.kernel()), query, shown[0], show);
        };
        filter.onInput(e -> {
            filter.value(e.value());       // take the typed text from the event
            fill[0].run();
        }, 150);
        page.onLink(e -> {
            final String href = ((ValueEvent) e).value();
            if (href.startsWith("hilfe:")) {
                show.accept(href.substring("hilfe:".length()));    // cross-reference to another chapter, in place
            } else if (href.startsWith("app:")                     // a deep link that opens a program instead
                    && context.launcher().app(href.substring("app:".length())).isPresent()) {
                context.launcher().launch(href.substring("app:".length()));
            }
        });
        // The first render. It runs only after fill[0] is assigned, because show calls it.
        show.accept(shown[0]);

        return window.content(Box.horizontal(
                        Box.vertical(filter, nav).gap(8).testId("help-sidebar"),
                        Box.vertical(page).testId("help-content"))
                .gap(0).testId("help-layout"));
    }

    private static void addGroup(final Box nav, final String title, final List<HelpTopics.Topic> topics,
                                 final Search.Query query, final String current, final Consumer<String> show) {
        final List<HelpTopics.Topic> matching = topics.stream()
                .filter(topic -> query.isBlank()
                        || query.score(topic.title(), topic.keywords()) > 0).toList();
        if (matching.isEmpty()) {
            return;
        }
        nav.add(new Label(title).variant("muted"));
        for (HelpTopics.Topic topic : matching) {
            final Button button = Button.of(topic.icon(), topic.title()).variant("text")
                    .selected(topic.id().equals(current))
                    .testId("help-topic-" + topic.id().replace(':', '-'));
            button.onClick(e -> show.accept(topic.id()));
            nav.add(button);
        }
    }
}
