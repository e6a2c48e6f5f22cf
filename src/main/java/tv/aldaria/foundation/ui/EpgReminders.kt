/*
 * Keeps programme reminders as a JSON array in private shared preferences, schedules a wake-up
 * alarm for each one, and posts a notification when the alarm fires. save checks the interval,
 * timing, channel access, time conflicts and a 100-row cap, then rewrites the list and arms the
 * alarm; cancel and restore disarm and rewrite, and restore notifies at once for overdue rows.
 * Every write bumps revision so observers can reload. The read-modify-write methods are
 * synchronized on this object so they cannot interleave.
 */
package tv.aldaria.foundation.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONArray

import tv.aldaria.foundation.MainActivity
import tv.aldaria.foundation.iptv.EpgProgram

object EpgReminders {
 /**
  * Incremented after every write so collectors know to query the list again.
  */
 val revision = MutableStateFlow(0)
 private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("a4_epg_reminders_v1", Context.MODE_PRIVATE)
 /**
  * A stored string that cannot be parsed gives an empty list, while a single bad row is dropped on
  * its own; the result is ordered by trigger time.
  */
 @Synchronized fun all(c: Context): List<EpgReminder> { val array = runCatching { JSONArray(prefs(c).getString("rows", "[]")) }.getOrElse { JSONArray() }; return (0 until array.length()).mapNotNull { runCatching { array.getJSONObject(it).let { j -> EpgReminder(j.getString("id"), entry(j.getJSONObject("entry")),
   EpgProgram(j.optString("channelId"), j.getString("title"), j.optString("description"), j.getLong("start"), j.getLong("end")), j.getInt("advance"),
   ViewerKind.valueOf(j.getString("profile")), j.optString("playlistSignature")) } }.getOrNull() }.sortedBy { it.at } }
 fun visible(c: Context, kind: ViewerKind = AiProfiles.active(c), now: Long = System.currentTimeMillis()) = all(c).filter { it.profile == kind && it.program.endTime > now &&
   AiProfiles.allowed(c, it.channel, kind) && !ChannelLibrary(c).locked(it.channel) }
 private fun write(c: Context, rows: List<EpgReminder>) { prefs(c).edit().putString("rows", JSONArray().also { a -> rows.forEach { a.put(it.json()) } }.toString()).apply(); revision.value++ }
 /**
  * Every alarm uses request code 0, so reminders are told apart by the data URI carrying their id;
  * FLAG_UPDATE_CURRENT only replaces the intent for that same id.
  */
 private fun pending(c: Context, r: EpgReminder) = PendingIntent.getBroadcast(c, 0, Intent(c, EpgReminderReceiver::class.java).setData(Uri.parse("a4://reminder/${r.id}")),
   PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
 /**
  * Alarms whose time has already passed are not armed, and scheduling errors are recorded instead
  * of thrown.
  */
 private fun arm(c: Context, r: EpgReminder) { if (r.at > System.currentTimeMillis()) runCatching { (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.at, pending(c, r)) }.onFailure { AppDiagnostics.record("Планирование напоминания", it) } }
 /**
  * The notification id is the hash of the reminder id, the same id that notification posts under.
  */
 private fun disarm(c: Context, r: EpgReminder) { (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(c, r)); (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(r.id.hashCode()) }
 @Synchronized fun save(c: Context, e: ChannelEntry, p: EpgProgram, advance: Int, replaceConflict: String? = null): ReminderSave {
  val now = System.currentTimeMillis(); val kind = AiProfiles.active(c)
  if (advance !in listOf(0, 5, 10, 15, 30)) return ReminderSave(null, null, "Недопустимый интервал")
  // Example: a programme at 20:00 with a 15-minute advance triggers at 19:45, so at 19:50 the save
  // is rejected.
  if (!p.isFuture(now) || p.startTime - advance * 60_000L <= now) return ReminderSave(null, null, "Это время напоминания уже прошло. Выберите меньший интервал.")
  if (!AiProfiles.allowed(c, e, kind) || ChannelLibrary(c).locked(e)) return ReminderSave(null, null, "Канал недоступен в текущем профиле")
  // The id is built from profile, channel lock key and start time, so saving the same programme
  // again replaces the row instead of adding one.
  val id = stableKey("epg-reminder|${kind.name}|${e.lockKey}|${p.startTime}"); val r = EpgReminder(id, e, p, advance, kind, PlaylistStore(c).signature(e.playlistId))
  val existing = all(c).filter { it.program.endTime > now }
  // The reminder the caller agreed to replace (same profile) is not a conflict
  val conflict = existing.firstOrNull { it.id != id && reminderTimesConflict(p.startTime, r.at, it.program.startTime, it.at) && !(it.id == replaceConflict && it.profile == kind) }
  // The clash comes back with an empty message so the caller can retry with replaceConflict set to
  // its id.
  if (conflict != null) return ReminderSave(null, conflict, "")
  // Only unfinished rows count toward the cap, and a save that replaces a row is let through even
  // when the list is full.
  if (existing.size >= 100 && existing.none { it.id == id || it.id == replaceConflict }) return ReminderSave(null, null, "Достигнут лимит 100 напоминаний")
  // Old alarms and notifications are removed before the write so none of them can fire later.
  existing.filter { it.id == id || it.id == replaceConflict }.forEach { disarm(c, it) }
  write(c, existing.filter { it.id != id && it.id != replaceConflict } + r); arm(c, r); return ReminderSave(r, null, "") }
 @Synchronized fun cancel(c: Context, id: String) { val rows = all(c); rows.firstOrNull { it.id == id }?.let { disarm(c, it) }; write(c, rows.filterNot { it.id == id }) }
 @Synchronized fun restore(c: Context) {
  val now = System.currentTimeMillis(); val rows = all(c); val live = rows.filter { it.program.endTime > now }
  // Finished rows are disarmed, and the list is rewritten only if at least one of them was
  // dropped.
  rows.filter { it.program.endTime <= now }.forEach { disarm(c, it) }; if (rows.size != live.size) write(c, live)
  // Rows whose trigger time has passed, for example while the device was off, are notified at
  // once.
  live.forEach { if (it.at <= now) notification(c, it) else arm(c, it) } }
 fun notification(c: Context, r: EpgReminder) {
  if (r.profile != AiProfiles.active(c) || !AiProfiles.allowed(c, r.channel, r.profile) || ChannelLibrary(c).locked(r.channel)) return
  if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
  val m = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  if (Build.VERSION.SDK_INT >= 26) m.createNotificationChannel(NotificationChannel("a4_epg_reminders", "Напоминания о передачах", NotificationManager.IMPORTANCE_HIGH))
  val tap = Intent(c, MainActivity::class.java).putExtra("epg_reminder_id", r.id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
  val pendingTap = PendingIntent.getActivity(c, r.id.hashCode(), tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  // Uses the same request code and URI as the alarm, but the added action makes it a separate
  // PendingIntent.
  val dismiss = PendingIntent.getBroadcast(c, 0, Intent(c, EpgReminderReceiver::class.java).setAction("a4.reminder.DISMISS").setData(Uri.parse("a4://reminder/${r.id}")),
   PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  val n = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(c, "a4_epg_reminders") else Notification.Builder(c)
  @Suppress("DEPRECATION")
  m.notify(r.id.hashCode(), n.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(r.program.title)
   .setContentText("${r.channel.channel.name} · ${epgProgrammeStamp(r.program)}").setContentIntent(pendingTap).setAutoCancel(false)
   .addAction(Notification.Action.Builder(null, "Открыть напоминание", pendingTap).build())
   .addAction(Notification.Action.Builder(null, "Не буду смотреть!", dismiss).build()).build()) } }

/**
 * Times are compared by whole-minute buckets: 20:00:10 and 20:00:50 clash, while 20:00:50 and
 * 20:01:05 do not.
 */
fun reminderTimesConflict(start: Long, at: Long, otherStart: Long, otherAt: Long) =
 start / 60_000L == otherStart / 60_000L || at / 60_000L == otherAt / 60_000L
