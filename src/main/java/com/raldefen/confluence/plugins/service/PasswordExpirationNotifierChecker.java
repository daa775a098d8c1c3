/*
 * Decides, from a fixed snapshot of the current time, the last password change, the maximum age
 * and the warning window, whether a user should get an expiry warning today and whether the
 * one-time expired notice is due. The static checkNeedRunNotifier builds a checker whose
 * NotifierData derives age, hours left and the expired flag at construction; the instance method
 * then adds the expiration date and the warning decision, and that NotifierData is returned.
 */
package com.raldefen.confluence.plugins.service;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;

public class PasswordExpirationNotifierChecker {
	private static final int hoursInDay = 24;
	private final DateTime lastPasswordChangeDate;
	private final Integer maximumPasswordAge;
	private final Integer passwordExpirationNotifierDuration;
	private final DateTime lastPasswordExpirationNotificationSendDate,
			lastPasswordExpiredNotificationSendDate;
	private final NotifierData notifierData;
	private final DateTime nowDateTime;
	private final boolean isExpiringPolicyEnabledForUser;

	/**
	 * All outer fields must be set before NotifierData is created, because its constructor reads
	 * them.
	 */
	private PasswordExpirationNotifierChecker(final DateTime nowDateTime,
			final DateTime lastPasswordChangeDate,
			final Integer maximumPasswordAge,
			final Integer passwordExpirationNotifierDuration,
			final DateTime lastPasswordExpirationNotificationSendDate,
			final DateTime lastPasswordExpiredNotificationSendDate,
			final boolean isExpiringPolicyEnabledForUser) {
		this.lastPasswordChangeDate = lastPasswordChangeDate;
		this.maximumPasswordAge = maximumPasswordAge;
		this.passwordExpirationNotifierDuration = passwordExpirationNotifierDuration;
		this.lastPasswordExpirationNotificationSendDate = lastPasswordExpirationNotificationSendDate;
		this.lastPasswordExpiredNotificationSendDate = lastPasswordExpiredNotificationSendDate;
		this.nowDateTime = nowDateTime;
		this.isExpiringPolicyEnabledForUser = isExpiringPolicyEnabledForUser;
		this.notifierData = new NotifierData();
	}

	public static NotifierData checkNeedRunNotifier(
			final DateTime nowDateTime, final DateTime lastPasswordChangeDate,
			final Integer maximumPasswordAge,
			final Integer passwordExpirationNotifierDuration,
			final DateTime lastPasswordExpirationNotificationSendDate,
			final DateTime lastPasswordExpiredNotificationSendDate,
			final boolean isExpiringPolicyEnabledForUser) {
		final PasswordExpirationNotifierChecker checker = new PasswordExpirationNotifierChecker(
				nowDateTime, lastPasswordChangeDate, maximumPasswordAge,
				passwordExpirationNotifierDuration,
				lastPasswordExpirationNotificationSendDate,
				lastPasswordExpiredNotificationSendDate,
				isExpiringPolicyEnabledForUser);
		return checker.checkNeedRunNotifier();
	}

	public NotifierData checkNeedRunNotifier() {
		// With no change date this stays null, but the expired flag is then true, so the loop that
		// uses it is never entered.
		notifierData.expirationDate = lastPasswordChangeDate != null ? lastPasswordChangeDate.plusDays(maximumPasswordAge) : null;
		if (getIsBeforeExpirationInNotifierDuration()) {
			// Tries the expiration day and each of the duration days before it. For expiry on the
			// 10th and a duration of 3, the candidates are the 10th, 9th, 8th and 7th.
			for (int i = 0; i <= passwordExpirationNotifierDuration; i++) {
				final DateTime notificationDay = notifierData.expirationDate
						.minusHours(hoursInDay * i);
				// Truncating both sides to midnight compares calendar days and ignores the time of
				// day.
				final DateTime nowDate = nowDateTime.withMillisOfDay(0);
				if (isExpiringPolicyEnabledForUser
						&& notificationDay.withMillisOfDay(0).isEqual(nowDate)) {
					// Sends if no warning was ever sent, or if the last one was on another day and
					// before this candidate moment, so at most one warning goes out per day.
					if (null == lastPasswordExpirationNotificationSendDate
							|| (!lastPasswordExpirationNotificationSendDate
									.withMillisOfDay(0).equals(nowDate) && notificationDay
									.isAfter(lastPasswordExpirationNotificationSendDate))) {

						notifierData.needRunNotifier = true;
					}
				}
			}
		}
		return notifierData;
	}

	private boolean getIsBeforeExpirationInNotifierDuration() {
		if (!notifierData.passwordExpired) {
			notifierData.passwordExpirationNotifierDurationHours = Days
					.days(passwordExpirationNotifierDuration).toStandardHours()
					.getHours();
			// Strict comparison: with a 3-day window (72 hours), 72 hours left is outside it and
			// 71 is inside.
			notifierData.beforeExpirationInNotiferDuration = notifierData.passwordExpirationNotifierDurationHours > notifierData.hoursToPasswordExpiration;
			return notifierData.beforeExpirationInNotiferDuration;
		} else {
			return false;
		}
	}

	public class NotifierData {
		private Hours passwordAge;
		private int hoursToPasswordExpiration, daysToPasswordExpiration,
				passwordExpirationNotifierDurationHours;
		private boolean beforeExpirationInNotiferDuration;
		private DateTime expirationDate;
		private boolean needRunNotifier = false;
		private boolean passwordExpired = false;
		private boolean sendPasswordExpiredNotification = false;

		/**
		 * Without a change date the age is set to the maximum, so hours left is zero and the
		 * password counts as expired. Example: a 90-day maximum is 2160 hours; an age of 2000
		 * leaves 160, which truncates to 6 days.
		 */
		public NotifierData() {
			final Integer maximumPasswordAgeInHours = maximumPasswordAge
					* hoursInDay;

			this.passwordAge = lastPasswordChangeDate != null ? 
					Hours.hoursBetween(lastPasswordChangeDate, nowDateTime) : Hours.hours(maximumPasswordAgeInHours);
			this.hoursToPasswordExpiration = maximumPasswordAgeInHours
					- passwordAge.getHours();
			this.daysToPasswordExpiration = Hours.hours(
					this.hoursToPasswordExpiration).toStandardDays().getDays();
			// Strictly over: at exactly 2160 hours a 90-day password is not yet expired.
			this.passwordExpired = lastPasswordChangeDate == null ||
					passwordAge.getHours() > maximumPasswordAgeInHours;
			// Due only while no expired-notice date is stored, and never for a user with no
			// recorded change.
			this.sendPasswordExpiredNotification = isExpiringPolicyEnabledForUser && lastPasswordChangeDate != null
					&& passwordExpired
					&& lastPasswordExpiredNotificationSendDate == null;
		}

		public Hours getPasswordAge() {
			return passwordAge;
		}

		public int getHoursToPasswordExpiration() {
			return hoursToPasswordExpiration;
		}

		public int getPasswordExpirationNotifierDurationHours() {
			return passwordExpirationNotifierDurationHours;
		}

		public DateTime getExpirationDate() {
			return expirationDate;
		}

		public boolean isNeedRunNotifier() {
			return needRunNotifier;
		}

		public boolean isBeforeExpirationInNotiferDuration() {
			return beforeExpirationInNotiferDuration;
		}

		public int getDaysToPasswordExpiration() {
			return daysToPasswordExpiration;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("NotifierData [passwordAge=");
			builder.append(this.passwordAge);
			builder.append(", hoursToPasswordExpiration=");
			builder.append(this.hoursToPasswordExpiration);
			builder.append(", daysToPasswordExpiration=");
			builder.append(this.daysToPasswordExpiration);
			builder.append(", passwordExpirationNotifierDurationHours=");
			builder.append(this.passwordExpirationNotifierDurationHours);
			builder.append(", beforeExpirationInNotiferDuration=");
			builder.append(this.beforeExpirationInNotiferDuration);
			builder.append(", expirationDate=");
			builder.append(this.expirationDate);
			builder.append(", needRunNotifier=");
			builder.append(this.needRunNotifier);
			builder.append("]");
			return builder.toString();
		}

		public boolean isPasswordExpired() {
			return passwordExpired;
		}

		public boolean isSendPasswordExpiredNotification() {
			return sendPasswordExpiredNotification;
		}

	}

	public DateTime getNowDateTime() {
		return nowDateTime;
	}

	public NotifierData getNotifierData() {
		return notifierData;
	}

}
