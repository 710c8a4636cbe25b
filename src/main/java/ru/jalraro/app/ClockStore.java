/*
 * Stores alarms as one JSON array in private shared preferences and arms each enabled one with
 * AlarmManager as an alarm clock. Every change follows the same path: load the list with all(),
 * change one or all alarms, let plan() cancel and re-arm them, then save the whole list with
 * write(). The synchronized static methods share the class lock, so one load–modify–write cycle
 * can't interleave with another. The armed trigger time is kept in planned and sent in the
 * broadcast, so fired() can reject deliveries that no longer match.
 */
package ru.jalraro.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClockStore {
	static final String PREF="alarm-clock", FIRE="ru.jalraro.CLOCK_FIRE";
	/**
	 * days is a weekday bitmask where bit i matches the i-th name in repeat(). planned is the
	 * armed epoch-millisecond trigger, or 0 when nothing is armed. snooze is an epoch-millisecond
	 * override that plan() uses while it is still in the future.
	 */
	static final class Alarm { int id,hour,minute,days; String label="Будильник"; boolean enabled;long planned,snooze;
		Alarm(int i){id=i;}
		String time(){return String.format(Locale.ROOT,"%02d:%02d",hour,minute);}
		/**
		 * 0 means a one-shot alarm, 127 means all seven bits and 31 means bits 0–4. Any other mask
		 * lists its days in bit order, so days=5 (bits 0 and 2) gives "Пн, Ср".
		 */
		String repeat(){if(days==0)return"Один раз";if(days==127)return"Каждый день";if(days==31)return"По будням";String[]names={"Пн","Вт","Ср","Чт","Пт","Сб","Вс"};var j=new StringJoiner(", ");for(int i=0;i<7;i++)if((days&(1<<i))!=0)j.add(names[i]);return j.toString();}
	}
	static SharedPreferences prefs(Context c){return c.getSharedPreferences(PREF,Context.MODE_PRIVATE);} 
	/**
	 * Missing optional keys fall back to 0, false or the default label. On a JSON error the error
	 * is logged and only the alarms parsed before it are returned. Alarms are sorted by minutes
	 * since midnight, so 07:30 sorts as 450.
	 */
	static synchronized List<Alarm> all(Context c){var r=new ArrayList<Alarm>();try{var a=new JSONArray(prefs(c).getString("alarms","[]"));for(int i=0;i<a.length();i++){var o=a.getJSONObject(i);var x=new Alarm(o.getInt("id"));x.hour=o.getInt("hour");x.minute=o.getInt("minute");x.days=o.optInt("days");x.enabled=o.optBoolean("enabled");x.label=o.optString("label","Будильник");x.planned=o.optLong("planned");x.snooze=o.optLong("snooze");r.add(x);}}catch(JSONException e){Log.e("NEWS70","Alarm settings could not be read",e);}r.sort(Comparator.comparingInt(a->a.hour*60+a.minute));return r;}
	/**
	 * The whole array is rebuilt from the list, so any alarm left out of l is removed from
	 * storage.
	 */
	static synchronized void write(Context c,List<Alarm>l){var a=new JSONArray();try{for(var x:l)a.put(new JSONObject().put("id",x.id).put("hour",x.hour).put("minute",x.minute).put("days",x.days).put("label",x.label).put("enabled",x.enabled).put("planned",x.planned).put("snooze",x.snooze));}catch(JSONException e){throw new IllegalStateException(e);}
		// commit() writes synchronously, and a failed save throws instead of losing the change
		// silently.
		if(!prefs(c).edit().putString("alarms",a.toString()).commit())throw new IllegalStateException("Alarm settings not saved");}
	/**
	 * Before API 31, exact alarms need no permission; on later versions AlarmManager is asked.
	 */
	static boolean exactAllowed(Context c){return Build.VERSION.SDK_INT<31||((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();}
	static boolean notificationsAllowed(Context c){return((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();}
	/**
	 * The request code id+10000, the action and the component are the same on every call, so
	 * cancel() finds the alarm's armed intent. FLAG_UPDATE_CURRENT replaces the extras with the
	 * current planned value.
	 */
	static PendingIntent pending(Context c,Alarm a){return PendingIntent.getBroadcast(c,a.id+10000,new Intent(c,ClockReceiver.class).setAction(FIRE).putExtra("id",a.id).putExtra("planned",a.planned),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
	static void cancel(Context c,Alarm a){((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).cancel(pending(c,a));}
	/**
	 * The alarm is cancelled first so it is never armed twice. planned stays 0 if the alarm is
	 * disabled, exact alarms aren't allowed or setAlarmClock throws. A snooze still in the future
	 * wins over the next regular time from AlarmTimes.next. planned must be set before pending()
	 * is built, because the broadcast carries it.
	 */
	static void plan(Context c,Alarm a){cancel(c,a);a.planned=0;if(!a.enabled||!exactAllowed(c))return;long now=System.currentTimeMillis();a.planned=a.snooze>now?a.snooze:AlarmTimes.next(now,ZoneId.systemDefault(),a.hour,a.minute,a.days);var show=PendingIntent.getActivity(c,a.id+10000,new Intent(c,MainActivity.class).putExtra("tab","alarm"),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);try{((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(new AlarmManager.AlarmClockInfo(a.planned,show),pending(c,a));}catch(SecurityException e){a.planned=0;}}
	/**
	 * id 0 marks a new alarm and takes the next value of the nextId counter: the first alarm gets
	 * 1 and the counter becomes 2. Any older copy is removed before the alarm is planned and
	 * added, so each id appears once.
	 */
	static synchronized void save(Context c,Alarm a){var l=all(c);if(a.id==0){a.id=prefs(c).getInt("nextId",1);prefs(c).edit().putInt("nextId",a.id+1).commit();}l.removeIf(x->x.id==a.id);plan(c,a);l.add(a);write(c,l);}
	/**
	 * Matching alarms are cancelled in AlarmManager before they are dropped from the list.
	 */
	static synchronized void delete(Context c,int id){var l=all(c);l.forEach(a->{if(a.id==id)cancel(c,a);});l.removeIf(a->a.id==id);write(c,l);}
	/**
	 * Only an enabled one-shot alarm whose armed time has passed gets special handling. If planned
	 * was 08:00:00 and now is 08:00:30, it is within 60 s and rings 1.5 s from now. If now is
	 * 08:02, the alarm is disabled instead. Every alarm is then re-planned.
	 */
	static synchronized void reschedule(Context c){var l=all(c);long now=System.currentTimeMillis();for(var a:l){if(a.enabled&&a.days==0&&a.planned>0&&a.planned<now){if(now-a.planned<=60_000)a.snooze=now+1_500;else{a.enabled=false;a.snooze=0;}}plan(c,a);}write(c,l);} 
	/**
	 * A delivery counts only if its planned time equals the stored one on an enabled alarm. Stale
	 * or cancelled broadcasts return null. The snooze is cleared, a one-shot alarm is disabled,
	 * and a repeating alarm is armed for its next time.
	 */
	static synchronized Alarm fired(Context c,int id,long planned){var l=all(c);for(var a:l)if(a.id==id&&a.enabled&&a.planned==planned&&planned>0){a.snooze=0;if(a.days==0)a.enabled=false;plan(c,a);write(c,l);return a;}return null;}
	/**
	 * The alarm is enabled and re-armed 300 000 ms (five minutes) from now. save() re-enters the
	 * same lock and reloads the list. An unknown id does nothing.
	 */
	static synchronized void snooze(Context c,int id){for(var a:all(c))if(a.id==id){a.enabled=true;a.snooze=System.currentTimeMillis()+5*60_000L;save(c,a);return;}}
}
