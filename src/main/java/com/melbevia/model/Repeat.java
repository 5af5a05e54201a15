/*
 * Holds a repeating reminder rule and produces both a readable Chinese summary of it and the next
 * time it should fire. getNextTriggerTime starts from tipsTime1 and returns it while it is still
 * ahead. Otherwise it hands it to the helper for the rule's unit, which steps it forward by whole
 * multiples of gap. Every helper returns Long.MAX_VALUE when gap is 0, and getNextTriggerTime also
 * returns it when a "date" end has passed or the computed time lies after it. tipsTime2 acts as a
 * span after each occurrence, so a passed occurrence whose span is still running yields the span's
 * end.
 */
package com.melbevia.model;

import com.melbevia.dialog.RepeatDialog;
import com.melbevia.util.DateUtil;

import java.util.Calendar;

public class Repeat {
	public String type;//"day","week","month","year"
	/**
	 * Compared in milliseconds against the current time and against the computed trigger, and only
	 * when endType is "date".
	 */
	public long endDay;
	public String endType;//"date" limits the repeat to endDay
	public int times;
	public int gap;//循环的间隔前半部,每3年,每5月,每3天,每3周等
	public int reType;//0:按照日来，1：按照周来
	/**
	 * Example: 34 sets bits 1 and 5, which select Calendar.MONDAY and Calendar.FRIDAY in the week
	 * scan and the second and sixth day names in the description.
	 */
	public int weekDetail;//周的具体某天，从最低位开始表示周日到周六
	public long tipsTime1;//提醒的开始时间
	/**
	 * Millisecond span added to a passed occurrence; while that end is still after now, the
	 * helpers return the end instead of moving on to the next occurrence.
	 */
	public long tipsTime2;
	
	
	public Repeat() {
		
	}
	/**
	 * Example: type "day" with gap 3 gives "每3天重复", and a type matching none of the four units
	 * gives an empty string. The month and year parts read the date fields of tipsTime1 in the
	 * default time zone.
	 */
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		
		Calendar tipCal = Calendar.getInstance();
		tipCal.setTimeInMillis(tipsTime1);
		
		Calendar tipEndCal = Calendar.getInstance();
		tipEndCal.setTimeInMillis(tipsTime1 + tipsTime2);
		
		if ("day".equals(type)) {
			sb.append("每");
			sb.append(gap);
			sb.append("天").append("重复");
		} else if ("week".equals(type)) {
			sb.append("每");
			sb.append(gap);
			sb.append("周重复").append("  ");
			
			
			// day walks the masks 1, 2, 4 … 64 in step with i, so bit i-1 of weekDetail selects
			// RepeatDialog.days[i-1].
			int day = 1;
			for (int i = 1; i <= 7; i++) {
				if ((weekDetail & day) != 0)
				   sb.append(RepeatDialog.days[i-1]).append(" ");
				day*=2;
			}
			
		} else if ("month".equals(type)) {
			sb.append("每");
			sb.append(gap);
			sb.append("月,");
			if (reType == 0)
				sb.append(tipCal.get(Calendar.DAY_OF_MONTH)).append("号");
			else {
				// Example: a start on the second Tuesday of its month gives 第2个 followed by
				// days[2], because DAY_OF_WEEK counts Sunday as 1.
				sb.append("第" + tipCal.get(Calendar.DAY_OF_WEEK_IN_MONTH) + "个");
				sb.append(RepeatDialog.days[tipCal.get(Calendar.DAY_OF_WEEK)-1]);
			}
			
		} else if ("year".equals(type)) {
			sb.append("每");
			sb.append(gap);
			sb.append("年");
			sb.append((tipCal.get(Calendar.MONTH) + 1)+"月");
			sb.append(tipCal.get(Calendar.DAY_OF_MONTH)+"号");
		}

		return sb.toString();
	}
	/**
	 * Reached only with tipCal at or before now, and the day count comes from DateUtil.getDaysGap.
	 * Example with gap 3: a count of 7 leaves remainder 1, so the result is tipCal plus 7 + 2 = 9
	 * days. A count of 6 lands on an occurrence, which is kept if still ahead, replaced by its end
	 * if the tipsTime2 span is still running, or else pushed another 3 days.
	 */
	private long getNextDayCal(Calendar tipCal, Calendar nowcal) {
		if (tipCal.after(nowcal))
			return tipCal.getTimeInMillis();
		else {
			int daysBetween = DateUtil.getDaysGap(nowcal, tipCal);
			if (gap != 0) {
				if ((daysBetween % gap) == 0) {
					Calendar newTips = (Calendar)tipCal.clone();
					newTips.add(Calendar.DAY_OF_YEAR, daysBetween);
					if (newTips.after(nowcal)) {
						return newTips.getTimeInMillis();
					} else {
						Calendar snew = (Calendar)newTips.clone();
						snew.add(Calendar.MILLISECOND, (int)tipsTime2);
						if (snew.after(nowcal)) {
							return snew.getTimeInMillis();
						} else {
							newTips.add(Calendar.DAY_OF_YEAR, gap);
							return newTips.getTimeInMillis();
						}
						
					}
					
				} else {
					int remainder = daysBetween % gap;
					Calendar newTips = (Calendar)tipCal.clone();
					newTips.add(Calendar.DAY_OF_YEAR, daysBetween);
					newTips.add(Calendar.DAY_OF_YEAR, gap - remainder);
					return newTips.getTimeInMillis();
					
				}
				
			} else return Long.MAX_VALUE;
		}
	}
	
	/**
	 * Advances tipCal by whole weeks to the week holding the next multiple of gap, then scans the
	 * weekdays selected in weekDetail from Sunday to Saturday. Example with gap 2: a week count of
	 * 5 leaves remainder 1, so the scan runs 5 + 1 = 6 weeks after tipCal's week. With no
	 * weekDetail bits set the result is Long.MAX_VALUE.
	 */
	private long getNextWeekCal(Calendar tipCal, Calendar now) {
		if (tipCal.after(now))
			return tipCal.getTimeInMillis();
		else {
			int weekBetween = DateUtil.getWeeksBetween(tipCal, now);
			if (gap != 0) {
				Calendar newTips = (Calendar)tipCal.clone();
				//the closest is the exact gap
				if ((weekBetween % gap) == 0) {
					newTips.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					newTips.add(Calendar.WEEK_OF_YEAR, weekBetween);
				} else {
					int remainder = weekBetween % gap;
					newTips.add(Calendar.WEEK_OF_YEAR, weekBetween);
					newTips.add(Calendar.WEEK_OF_YEAR, gap - remainder);
				}
				//一个pattern,tipCal 到next week的所有找到符合的。
				int dayn = 1;
				for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
					if ((weekDetail & dayn) != 0) {
						newTips.set(Calendar.DAY_OF_WEEK, i);
						if (newTips.after(now))
							return newTips.getTimeInMillis();
						else {
							// A copy, so the later days in the scan keep the start time.
							Calendar snew = (Calendar)newTips.clone();
							snew.add(Calendar.MILLISECOND, (int)tipsTime2);
							if (snew.after(now))
								return snew.getTimeInMillis();
						}
					}
					dayn*=2;
				}
				// If nothing is left in the current week, the scan is retried gap weeks later. Any
				// other miss returns Long.MAX_VALUE.
				if (weekBetween % gap == 0) { //当周还有时间
					// Restarting from tipCal keeps its time of day; this second scan returns the
					// first selected day after now and skips the tipsTime2 span check.
					newTips = (Calendar)tipCal.clone();
					
					newTips.add(Calendar.WEEK_OF_YEAR, weekBetween + gap);
					//以下一段代码是重复前面的计算，要从周日到周六改为周一到周日或改crontab字符串
					dayn = 1;
					for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
						if ((weekDetail & dayn) != 0) {
							newTips.set(Calendar.DAY_OF_WEEK, i);
							if (newTips.after(now))
								return newTips.getTimeInMillis();
						}
						dayn*=2;
					}
				}
				return Long.MAX_VALUE;
			} else return Long.MAX_VALUE;
		}
	}
	
	/**
	 * Example with gap 3: a month count of 4 leaves remainder 1, so tipCal moves 4 + 2 = 6 months
	 * ahead. Calendar.add clamps the day to the target month's length, so a start on the 31st
	 * lands on the 30th in a 30-day month.
	 */
	private long getNextMonthCal(Calendar tipCal, Calendar now) {
		if (tipCal.after(now))
			return tipCal.getTimeInMillis();
		else {
			int monthsBetween = DateUtil.getMonthsBetween(tipCal, now);
			if (gap != 0) {
				Calendar newTips = (Calendar)tipCal.clone();
				if ((monthsBetween % gap) == 0) 
					newTips.add(Calendar.MONTH, monthsBetween);
				else {
					int remainder = monthsBetween % gap;
					newTips.add(Calendar.MONTH, monthsBetween);
					newTips.add(Calendar.MONTH, gap - remainder);
				}
				
				// With reType 1, the result keeps the weekday of the first tip and its count in the
				// month (e.g. the first Monday) instead of its day of month.
				if (reType == 1) {
					newTips.set(Calendar.DAY_OF_WEEK_IN_MONTH, tipCal.get(Calendar.DAY_OF_WEEK_IN_MONTH));
					newTips.set(Calendar.DAY_OF_WEEK, tipCal.get(Calendar.DAY_OF_WEEK));
					
				} 
				
				if (newTips.after(now))
					return newTips.getTimeInMillis();
				else {
					Calendar snew = (Calendar)newTips.clone();
					snew.setTimeInMillis(newTips.getTimeInMillis() + tipsTime2);
					if (snew.after(now)) {
						return snew.getTimeInMillis();
					} else {
						// The weekday rule is applied again after this push, because add(MONTH)
						// keeps the day of month rather than the weekday count.
						newTips.add(Calendar.MONTH, gap);
						if (reType == 1) {
							newTips.set(Calendar.DAY_OF_WEEK_IN_MONTH, tipCal.get(Calendar.DAY_OF_WEEK_IN_MONTH));
							newTips.set(Calendar.DAY_OF_WEEK, tipCal.get(Calendar.DAY_OF_WEEK));
						}
						return newTips.getTimeInMillis();
					}
				}
			} else return Long.MAX_VALUE;
		}
	}
	
	/**
	 * Uses DateUtil.getYearGap for the year count; through Calendar.add's clamping, a 29 February
	 * start becomes 28 February in a non-leap target year. Unlike the other helpers, the span
	 * check and the extra gap run only when the stepped date is not ahead of now.
	 */
	private long getNextYearCal(Calendar tipCal, Calendar now) {
		if (tipCal.after(now))
			return tipCal.getTimeInMillis();
		else {
			int yearsBetween = DateUtil.getYearGap(tipCal, now);
			if (gap != 0) {
				Calendar newTips = (Calendar)tipCal.clone();
				if ((yearsBetween % gap) == 0) 
					newTips.add(Calendar.YEAR, yearsBetween);
				else {
					int remainder = yearsBetween % gap;
					newTips.add(Calendar.YEAR, yearsBetween);
					newTips.add(Calendar.YEAR, gap - remainder);
				}
				//newTips instances of the same month and the same day
				if (!newTips.after(now)) {
					Calendar snew = (Calendar)newTips.clone();
					snew.add(Calendar.MILLISECOND, (int)tipsTime2);
							if (snew.after(now))
								return snew.getTimeInMillis();
							else
								newTips.add(Calendar.YEAR, gap);
				}
				
				return newTips.getTimeInMillis();
			} else return Long.MAX_VALUE;
		}
	}
	
    /**
     * Returns epoch milliseconds, with Long.MAX_VALUE meaning there is no further trigger. A
     * tipsTime1 still ahead is returned without the check that the result lies before endDay. An
     * unknown type leaves calmilis at Long.MAX_VALUE.
     */
    public long getNextTriggerTime() {
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(this.tipsTime1);
    	
    	Calendar nowCal = Calendar.getInstance();
    	Calendar endDayCal = Calendar.getInstance();
    	endDayCal.setTimeInMillis(endDay);
    	
    	//check if had exceed the date
    	if (endDayCal.before(nowCal) && "date".equals(this.endType))
    		return Long.MAX_VALUE;
    	if (cal.after(nowCal)) 
    		return cal.getTimeInMillis();
    	else {
    		long calmilis = Long.MAX_VALUE;
			if ("day".equals(type)) {
				calmilis = getNextDayCal(cal, nowCal);
			} else if ("week".equals(type)) {
				calmilis = getNextWeekCal(cal, nowCal);
			} else if ("month".equals(type)) {
				calmilis = getNextMonthCal(cal, nowCal);
			} else if ("year".equals(type)) {
				calmilis = getNextYearCal(cal, nowCal);
			}
			
			
			Calendar calcCal = Calendar.getInstance();
			calcCal.setTimeInMillis(calmilis);
			if (calcCal.after(endDayCal) && "date".equals(this.endType))
				return Long.MAX_VALUE;
			
			
			return calmilis;
    	}
    }
}
