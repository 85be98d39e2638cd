/*
 * Runs a periodic background check of the catalog from Repo and posts a single notification about
 * apps that are new or have updates. Two keys in the "appinstall" preferences link runs: "seen"
 * holds catalog ids already reported as new, and "notified" holds a stamp of the updates last
 * notified. check() builds a stamp from the current updates and, when there is no new app, does
 * nothing if that stamp is empty or equals the stored one. Only after the notification is actually
 * posted are that stamp and the ids it reported as new saved, so a blocked notification leaves
 * everything to be reported on a later run.
 */
package app.appinstall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Periodic background check for new apps and updates, notifying about
 *  anything not notified before. */
public class UpdateJob extends JobService {
    /**
     * The same id is used for scheduling and for the pending check, so only one periodic job of
     * this kind can exist.
     */
    static final int JOB_ID = 1;

    /** Schedules the periodic check unless it is already pending. */
    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        // Skips scheduling when the job is already pending, so calling this on every launch does
        // not reset the period.
        if (js == null || js.getPendingJob(JOB_ID) != null) return;
        // 4 × 3,600,000 ms is a 4-hour period. The job needs some network connection and is kept
        // across reboots.
        js.schedule(new JobInfo.Builder(JOB_ID,
                        new ComponentName(c, UpdateJob.class))
                .setPeriodic(4 * 3600_000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("appinstall", MODE_PRIVATE);
    }

    /** Adds these catalog entries' ids to the "already seen" set; seen
     *  entries that are not installed no longer count as new apps. */
    static synchronized void markSeen(Context c, java.util.List<Repo.Entry> cat) {
        // Copies the stored set, because the set returned by getStringSet must not be modified in
        // place.
        java.util.Set<String> seen = new java.util.HashSet<>(
                prefs(c).getStringSet("seen",
                        java.util.Collections.<String>emptySet()));
        for (Repo.Entry e : cat) seen.add(e.id);
        prefs(c).edit().putStringSet("seen", seen).apply();
    }

    @Override public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread, so the network check runs on a new thread. Returning
        // true tells the scheduler that work continues until jobFinished.
        new Thread(() -> {
            try { check(getApplicationContext()); } catch (Exception ignored) {}
            // Called even when check() throws, and with no reschedule, so a failed run just waits
            // for the next period.
            jobFinished(params, false);
        }).start();
        return true;
    }

    static void check(Context c) throws Exception {
        java.util.List<Repo.Entry> cat = Repo.fetch(c);
        SharedPreferences p = prefs(c);
        java.util.Set<String> seen = p.getStringSet("seen",
                java.util.Collections.<String>emptySet());
        java.util.List<String> fresh = new java.util.ArrayList<>();
        java.util.List<String> updates = new java.util.ArrayList<>();
        java.util.List<Repo.Entry> reported = new java.util.ArrayList<>();
        // The updates alone: new apps are marked seen once notified, so only updates can recur.
        StringBuilder stamp = new StringBuilder();
        for (Repo.Entry e : cat) {
            if (e.unavailable) continue;
            // Locked entries count only when Repo.lockPass returns a value for them.
            if (e.locked && Repo.lockPass(c, e.id) == null) continue;
            long inst = Repo.installed(c, e.id);
            // A non-negative value is treated as the installed version code and a negative one as
            // not installed. An update is an installed version lower than the catalog's.
            if (inst >= 0 && inst < e.versionCode) {
                updates.add(e.name);
                // Update stamp part, e.g. id "x" at versionCode 5 adds "x5;". A new version in the
                // catalog changes the stamp and notifies again.
                stamp.append(e.id).append(e.versionCode).append(';');
            } else if (inst < 0 && !seen.contains(e.id)) {
                // Not installed and never reported as new: this is a new app.
                fresh.add(e.name);
                reported.add(e);
            }
        }
        // No new app and no updates, or the same updates as last time, means no notification, so
        // an unchanged catalog is not reported twice.
        if (fresh.isEmpty() && (stamp.length() == 0
                || stamp.toString().equals(p.getString("notified", "")))) return;
        String title, text;
        if (!fresh.isEmpty() && updates.isEmpty()) {
            title = fresh.size() == 1 ? "New app: " + fresh.get(0)
                    : fresh.size() + " new apps to install";
            text = fresh.size() == 1 ? "Tap to install it."
                    : String.join(", ", fresh);
        } else if (fresh.isEmpty()) {
            title = updates.size() == 1 ? "Update for " + updates.get(0)
                    : updates.size() + " app updates";
            text = updates.size() == 1 ? "Tap to update it."
                    : String.join(", ", updates);
        } else {
            // Mixed case: one combined count, with new app names listed before update names.
            title = (fresh.size() + updates.size()) + " things new in Appinstall";
            java.util.List<String> all = new java.util.ArrayList<>(fresh);
            all.addAll(updates);
            text = String.join(", ", all);
        }
        // Only updates → open tab 1; anything new → tab 0.
        int tab = updates.isEmpty() || !fresh.isEmpty() ? 0 : 1;
        // Notification id 2 with the chosen tab. The stored stamp and seen set change only when
        // this returns true.
        if (notify(c, 2, title, text, tab)) {
            p.edit().putString("notified", stamp.toString()).apply();
            markSeen(c, reported); // only mark these as seen once you were told
        }
    }

    static void notify(Context c, int id, String title, String text) {
        notify(c, id, title, text, 0);
    }
    static boolean notify(Context c, int id, String title, String text, int tab) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Returns false without posting when the app's notifications are turned off.
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        // Created on every call so the channel always exists; an existing channel keeps its
        // settings, and its importance is checked next.
        nm.createNotificationChannel(new NotificationChannel("apps",
                "New apps and updates", NotificationManager.IMPORTANCE_DEFAULT));
        // A channel the user has blocked counts as not delivered.
        if (nm.getNotificationChannel("apps").getImportance()
                == NotificationManager.IMPORTANCE_NONE) return false;
        // The request code is the notification id and FLAG_UPDATE_CURRENT refreshes the extras, so
        // a reused id opens the latest tab value.
        android.app.PendingIntent pi = android.app.PendingIntent.getActivity(c, id,
                new Intent(c, MainActivity.class).putExtra("tab", tab)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                android.app.PendingIntent.FLAG_IMMUTABLE
                        | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        // The accent color is the same value as the light fallback primary, not the dynamic
        // palette.
        nm.notify(id, new Notification.Builder(c, "apps")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title).setContentText(text)
                .setColor(0xFF0B57D0)
                .setContentIntent(pi).setAutoCancel(true).build());
        return true;
    }

    /**
     * Returning true asks the scheduler to run the job again after it is stopped early.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
