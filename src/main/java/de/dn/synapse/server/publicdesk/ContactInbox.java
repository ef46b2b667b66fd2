package de.dn.synapse.server.publicdesk;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.mail.SmtpMailer;
import de.dn.synapse.vfs.Trash;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a question from the public contact form and passes it on to the address
 * configured in <code>public/contact/to</code>.
 *
 * <p>Every question is kept as a file under <code>/srv/www/kontaktanfragen</code>
 * before anything is sent, so a question survives a mail server that is down.
 * {@link #tidy() Tidying} the folder deletes a question older than
 * <code>public/contact/keepMonths</code> months (<code>0</code> keeps it until somebody
 * decides by hand), and after <code>public/contact/keepIpDays</code> days drops the
 * sender's address while the question itself stays.
 */
public final class ContactInbox
{
	/** Where questions are kept, whatever the mail did. */
	public static final String FOLDER = "/srv/www/kontaktanfragen";

	/** Kept up to twelve months by default, so a question is not kept forever. */
	public static final int DEFAULT_KEEP_MONTHS = 12;

	/** The sender's address goes after a week, the question itself stays. */
	public static final int DEFAULT_IP_DAYS = 7;

	/** What stands instead of the address once it has been dropped. */
	static final String IP_REMOVED = "(entfernt)";

	/** Where the address is written into a saved question. */
	private static final String IP_LINE = "Absender-Adresse: ";

	/** Uppercase on purpose: month and minute must not trade places. */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");

	/** What the form asks for at most (hard limits on the server, never trusted from the page). */
	static final int MAX_NAME = 120;
	static final int MAX_SUBJECT = 200;
	static final int MAX_TEXT = 8000;

	/** Per sender and hour, then for everybody together. */
	static final int PER_SENDER_PER_HOUR = 5;
	static final int ALL_PER_HOUR = 60;
	private static final long HOUR = 3_600_000;

	/** How a submitted question was handled. */
	public enum Result { DELIVERED, STORED_ONLY, TOO_MANY, IGNORED }

	private final Registry registry;
	private final Vfs vfs;
	private final SmtpMailer mailer;
	private final LongSupplier clock;
	private final Consumer<String> log;

	private final Map<String, Deque<Long>> bySender = new ConcurrentHashMap<>();
	private final Deque<Long> all = new ArrayDeque<>();

	public ContactInbox(Registry registry, Vfs vfs, SmtpMailer mailer, LongSupplier clock, Consumer<String> log)
	{
		this.registry = registry;
		this.vfs = vfs.as("Kontaktformular");
		this.mailer = mailer;
		this.clock = clock;
		this.log = log;
	}

	/** What is wrong with a question, in words somebody can act on; or null when nothing is. */
	public static String problem(String name, String email, String subject, String text)
	{
		if (name == null || name.isBlank())
			return "Bitte geben Sie Ihren Namen an.";
		if (!SmtpMailer.isAddress(email == null ? "" : email.trim()))
			return "Bitte geben Sie eine gültige E-Mail-Adresse an, damit ich antworten kann.";
		if (text == null || text.strip().length() < 10)
			return "Bitte schreiben Sie mir ein paar Worte mehr.";
		// Here name and text are known to be non-null; the subject is optional.
		if (name.length() > MAX_NAME || (subject != null && subject.length() > MAX_SUBJECT) || text.length() > MAX_TEXT)
			return "Die Nachricht ist zu lang (höchstens " + MAX_TEXT + " Zeichen).";
		return null;
	}

	/**
	 * Accept a question from the given sender address.
	 *
	 * @param honeypot a field humans leave empty and robots fill; a filled one is dropped
	 */
	public Result submit(String sender, String name, String email, String subject, String text, String honeypot)
	{
		// Robots are turned away before the rate limit, so they use up nobody's hourly budget.
		if (honeypot != null && !honeypot.isBlank())
		{
			log.accept("Kontaktformular: Nachricht eines Roboters verworfen (" + sender + ")");
			return Result.IGNORED;
		}

		long now = clock.getAsLong();
		// The lock on all guards both the shared deque and every sender's deque. ArrayDeque is not
		// thread-safe, and the concurrent map only protects its own entries.
		synchronized (all)
		{
			prune(all, now);
			// Every request without a sender shares the "?" entry, and with it one limit of five
			// per hour.
			Deque<Long> mine = this.bySender.computeIfAbsent(sender == null ? "?" : sender, key -> new ArrayDeque<>());
			prune(mine, now);
			// A rejected attempt is not recorded, so being blocked does not push back the end of
			// the sender's hour.
			if (mine.size() >= PER_SENDER_PER_HOUR || all.size() >= ALL_PER_HOUR) return Result.TOO_MANY;
			mine.addLast(now);
			all.addLast(now);
			// Past 5000 senders, entries whose times have all been pruned are removed, which keeps
			// the map from growing with one-off senders.
			if (this.bySender.size() > 5000) this.bySender.values().removeIf(times -> { prune(times, now); return times.isEmpty(); });
		}

		String cleanName = oneLine(name, MAX_NAME);
		String cleanSubject = oneLine(subject == null || subject.isBlank() ? "Kontaktanfrage" : subject, MAX_SUBJECT);
		// Callers must pass a non-null email and text, because both are dereferenced here without
		// a check.
		String cleanEmail = email.trim();

		String body = "Von:     " + cleanName + " <" + cleanEmail + ">\n"
		            + "Betreff: " + cleanSubject + "\n"
		            + "Zeit:    " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")) + "\n"
		            + IP_LINE + sender + "\n\n"
		            + text.strip() + "\n";

		// Keep before anything is sent: when the mail dies, the question survives.
		try
		{
			if (this.vfs.stat(FOLDER).isEmpty()) this.vfs.mkdirs(FOLDER);
			String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"));
			// Each run of other characters becomes one hyphen, and hyphens at the ends are
			// trimmed. A name made only of symbols leaves an empty slug, which becomes "Anfrage".
			String slug = cleanName.replaceAll("[^A-Za-z0-9äöüÄÖÜß-]+", "-").replaceAll("^-+|-+$", "");
			// Two questions from one name in the same second give the same base name, which goes
			// through freeName before writing.
			String path = Trash.freeName(this.vfs, FOLDER, stamp + "_" + (slug.isEmpty() ? "Anfrage" : slug) + ".txt");
			this.vfs.writeText(path, body);
		}
		catch (IOException | RuntimeException e)
		{
			// A failed save is only logged; the mail is still tried.
			this.log.accept("Kontaktformular: Nachricht konnte nicht gespeichert werden: " + e.getMessage());
		}

		String to = this.registry.getString("public/contact/to", "").trim();
		SmtpMailer.Settings settings = SmtpMailer.Settings.from(this.registry);
		// Without a recipient or SMTP settings the question stays on disk only.
		if (to.isEmpty() || !settings.configured()) return Result.STORED_ONLY;

		try
		{
			// The header with the address does not become a mail: whoever gets the
			// question does not get our visitors' addresses along with it.
			String mailed = body.replaceAll("(?m)^" + IP_LINE + ".*\\n", "");
			this.mailer.send(settings, to, cleanEmail, "[Kontakt] " + cleanSubject, mailed);
			this.log.accept("Kontaktformular: Nachricht von " + cleanName + " an " + to + " geschickt");
			return Result.DELIVERED;
		}
		catch (IOException | RuntimeException e)
		{
			this.log.accept("Kontaktformular: Mail an " + to + " fehlgeschlagen: " + e.getMessage());
			return Result.STORED_ONLY;
		}
	}

	// -----------------------------------------------------------------
	// Tidying the folder
	// -----------------------------------------------------------------

	/** For how many months a question is kept; 0 keeps it until somebody decides by hand. */
	public static int keepMonths(Registry registry)
	{
		// A negative setting becomes 0, which means keeping questions until somebody decides by
		// hand.
		return Math.max(0, registry.getInt("public/contact/keepMonths", DEFAULT_KEEP_MONTHS));
	}

	/** After how many days the sender's address is dropped; at least a day. */
	public static int keepIpDays(Registry registry)
	{
		// A setting of 0 or below becomes one day.
		return Math.max(1, registry.getInt("public/contact/keepIpDays", DEFAULT_IP_DAYS));
	}

	/** The retention period for questions as German text, e.g. "12 Monaten". */
	public static String keepText(Registry registry)
	{
		int months = keepMonths(registry);
		return months == 0 ? "einer Prüfung von Hand (ohne feste Frist)" : months + (months == 1 ? " Monat" : " Monaten");
	}

	/** The retention period for sender addresses as German text, e.g. "7 Tagen". */
	public static String keepIpText(Registry registry)
	{
		int days = keepIpDays(registry);
		return days + (days == 1 ? " Tag" : " Tagen");
	}

	/** What one tidy-up did, so it can be counted and tested. */
	public record Tidied(int deleted, int anonymised) {}

	/** Tidy the folder with the current clock and the configured periods. */
	public Tidied tidy()
	{
		return tidy(this.registry, this.vfs, this.clock.getAsLong(), this.log);
	}

	/**
	 * Delete questions that outlived the retention period and drop the sender's address
	 * from those older than the configured number of days. A question that cannot be read
	 * or written is left alone and logged; it does not stop the others.
	 *
	 * The age of a question is the date noted in its name, falling back to the
	 * modification time.
	 *
	 * @return what was done, for counting
	 */
	public static Tidied tidy(Registry registry, Vfs vfs, long now, Consumer<String> log)
	{
		int deleted = 0, anonymised = 0;
		long day = 86_400_000L;
		int months = keepMonths(registry), ipDays = keepIpDays(registry);

		List<VfsEntry> entries;
		try
		{
			// A missing folder means there is nothing to tidy and is not an error.
			if (vfs.stat(FOLDER).isEmpty()) return new Tidied(0, 0);
			entries = vfs.list(FOLDER);
		}
		catch (IOException | RuntimeException e)
		{
			log.accept("Kontaktanfragen: Ordner nicht lesbar: " + e.getMessage());
			return new Tidied(0, 0);
		}
		for (VfsEntry entry : entries)
		{
			if (entry.directory() || !entry.name().endsWith(".txt")) continue;
			String path = FOLDER + "/" + entry.name();
			long written = writtenAt(entry);
			long age = now - written;
			try
			{
				// A month counts as 30 days, so 12 months is 360 days. A file deleted here is
				// never read for anonymising.
				if (months > 0 && age > months * 30L * day)
				{
					vfs.delete(path);
					deleted++;
					continue;
				}
				if (age > ipDays * day)
				{
					String text = vfs.readText(path, 64 * 1024L);
					// The lookahead skips lines that already carry IP_REMOVED, so a second tidy-up
					// neither rewrites the file nor counts it again.
					String cleaned = text.replaceAll("(?m)^" + IP_LINE + "(?!" + Pattern.quote(IP_REMOVED) + ").*$",
					                                 Matcher.quoteReplacement(IP_LINE + IP_REMOVED));
					// The file is written, and counted, only when a line actually changed.
					if (!cleaned.equals(text))
					{
						vfs.writeText(path, cleaned);
						anonymised++;
					}
				}
			}
			catch (IOException | RuntimeException e)
			{
				log.accept("Kontaktanfragen: " + entry.name() + " nicht aufgeräumt: " + e.getMessage());
			}
		}
		if (deleted + anonymised > 0) log.accept("Kontaktanfragen aufgeräumt: " + deleted + " gelöscht, bei "
		                                          + anonymised + " die Absender-Adresse entfernt");
		return new Tidied(deleted, anonymised);
	}

	/**
	 * When a question was written, read from the stamp at the start of its name, as in
	 * <code>yyyy-MM-dd_HHmmss_Name.txt</code>. A name that does not say falls back
	 * to the modification time.
	 */
	static long writtenAt(VfsEntry entry)
	{
		String name = entry.name();
		if (name.length() >= 17)
		{
			try
			{
				// The first 17 characters are the stamp: ten for the date, one underscore, six for
				// the time. They are read in the system zone, the same zone LocalDateTime.now()
				// uses when the name is written.
				return LocalDateTime.parse(name.substring(0, 17), STAMP)
				                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			}
			catch (DateTimeParseException ignored)
			{
			}
		}
		return entry.modified();
	}

	/** Drop the times older than an hour. */
	private static void prune(Deque<Long> times, long now)
	{
		while (!times.isEmpty() && now - times.peekFirst() > HOUR) times.removeFirst();
	}

	/** One line of at most max characters, so a header cannot be poisoned with line breaks. */
	private static String oneLine(String text, int max)
	{
		String clean = text.replaceAll("[\\r\\n\\t]+", " ").strip();
		// Cuts after stripping, so the result never exceeds max characters.
		return clean.length() <= max ? clean : clean.substring(0, max);
	}
}
