/*
 * Backs the administration page where the password policy, expiry notification emails and account
 * locking are configured. doInput loads the stored PluginConfiguration and copies its values into
 * this action's string and Boolean fields, which the page reads back through the getters. On
 * submit, the framework fills those fields through the setters, validate parses and range-checks
 * them, and execute writes them onto a freshly loaded configuration and saves it. doDefault and
 * doResetPasswordAge return the "view" result after a license check and a reload of the
 * configuration, and several getters delegate straight to the locking service.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.confluence.plugins.passpolicy.EmailTemplate;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.configuration.model.LangTranslationHelper;
import com.raldefen.confluence.plugins.service.LockUserAccountService;
import com.raldefen.confluence.plugins.service.PasswordPolicyPropertiesService;
import com.raldefen.confluence.plugins.service.PasswordPolicyService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;
import com.raldefen.confluence.plugins.utils.LicenseUtils;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates a constructor taking the five final service fields in declaration order; the
 * other fields are left to their initialisers and the setters.
 */
@RequiredArgsConstructor
public class PasswordPolicyConfiguration extends ConfluenceActionSupport
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used to read and save the whole configuration and to read the stored translation JSON for
	 * each email template.
	 */
	private final PluginConfigurationService pluginConfigurationService;
	private final LockUserAccountService lockService;
	private final PluginLicenseManager licenseManager;
	private final PasswordPolicyService passwordPolicyService;
	/**
	 * Used to write the updated email template JSON; the current JSON is read through
	 * pluginConfigurationService instead.
	 */
	private final PasswordPolicyPropertiesService passwordPolicyPropertiesService;

	/**
	 * Holds the last loaded configuration, set by doInput, doDefault and execute; it stays null
	 * until one of them runs.
	 */
	private PluginConfiguration pluginConfiguration;

	//VELOCITY DATA MODEL
	private Boolean passwordAgeReseted = false;
	/**
	 * Numeric settings below are kept as strings, so any submitted text reaches validate, which
	 * parses and range-checks it. Boolean flags start as false, and that value stands when the
	 * request carries no value for the field.
	 */
	private Boolean enabled = false;
	private Boolean passwordCharacterCharacteristicsEnabled = false;
	private Boolean adminCanSkipPasswordChange = false;
	private String maximumPasswordAge;
	private String passwordsRemebmeredInHistory;
	private String minPasswordLength;
	private String maxPasswordLength;
	private String digitCharacterRule;
	private String nonAlphanumericCharacterRule;
	private String uppercaseCharacterRule;
	private String lowercaseCharacterRule;
	private String numberOfCharacteristics;

	private Boolean passwordExpirationNotifierEnabled = false;
	private String passwordExpirationNotifierDuration;
	private String passwordExpirationNotifierEmailSubject;
	private String passwordExpirationNotifierEmailBody;
	private String passwordExpirationNotifierEmailFromName;

	private String passwordExpiredNotifierEmailSubject;
	private String passwordExpiredNotifierEmailBody;

	//user account locking
	private Boolean userAccountLockingEnabled = false;
	private String daysAfterPasswordExpirationToLockUserAccount;
	private String userAccountLockedPageConent;
	private String maximumPasswordAgeField;
	private Boolean userAccountLockingAfterFailedLoginsEnabled = false;
	private String numberOfFailedAttemptsToLockUser;
	private Boolean userAccountLockingAfterPasswordExpirationEnabled = false;

	@PermittedMethods({ HttpMethod.GET })
	public String doInput()
	{
		// A non-null result is shown as an action message only; the page still loads and the
		// configuration is still read.
		final String errorMsg = LicenseUtils.checkLicense(licenseManager);
		if (errorMsg != null)
		{
			addActionMessage(errorMsg);
		}
		pluginConfiguration = pluginConfigurationService.getConfiguration();

		enabled = pluginConfiguration.getEnabled();
		// Every numeric getter here is dereferenced with toString, so each stored value must be
		// non-null for the form to load.
		maximumPasswordAge = pluginConfiguration.getMaximumPasswordAge().toString();
		passwordsRemebmeredInHistory = pluginConfiguration.getPasswordsRemebmeredInHistory().toString();
		minPasswordLength = pluginConfiguration.getMinPasswordLength().toString();
		maxPasswordLength = pluginConfiguration.getMaxPasswordLength().toString();

		// The characteristics checkbox has no stored flag of its own; it is derived from the
		// count, so a stored count of 0 shows it unchecked and 2 shows it checked.
		passwordCharacterCharacteristicsEnabled = pluginConfiguration.getNumberOfCharacteristics() > 0;
		numberOfCharacteristics = pluginConfiguration.getNumberOfCharacteristics().toString();
		digitCharacterRule = pluginConfiguration.getDigitCharacterRule().toString();
		nonAlphanumericCharacterRule = pluginConfiguration.getNonAlphanumericCharacterRule().toString();
		uppercaseCharacterRule = pluginConfiguration.getUppercaseCharacterRule().toString();
		lowercaseCharacterRule = pluginConfiguration.getLowercaseCharacterRule().toString();

		adminCanSkipPasswordChange = pluginConfiguration.getAdminCanSkipPasswordChange();
		passwordExpirationNotifierEnabled = pluginConfiguration.getPasswordExpirationNotifierEnabled();
		passwordExpirationNotifierDuration = pluginConfiguration.getPasswordExpirationNotifierDuration().toString();

		userAccountLockingEnabled = pluginConfiguration.getUserAccountLockingEnabled();
		userAccountLockingAfterPasswordExpirationEnabled = pluginConfiguration
				.getUserAccountLockingAfterPasswordExpirationEnabled();
		setUserAccountLockingAfterFailedLoginsEnabled(pluginConfiguration.getUserAccountLockingAfterFailedLoginsEnabled());
		setNumberOfFailedAttemptsToLockUser(pluginConfiguration.getNumberOfFailedAttemptsToLockUser().toString());
		daysAfterPasswordExpirationToLockUserAccount = pluginConfiguration.getDaysAfterPasswordExpirationToLockUserAccount()
				.toString();
		userAccountLockedPageConent = pluginConfiguration.getUserAccountLockedPageConent();

		// INPUT renders the editable form, as opposed to the "view" result returned by doDefault.
		return INPUT;
	}

	@Override
	public String doDefault() throws Exception
	{
		final String errorMsg = LicenseUtils.checkLicense(licenseManager);
		if (errorMsg != null)
		{
			addActionMessage(errorMsg);
		}
		pluginConfiguration = pluginConfigurationService.getConfiguration();
		// Also the final step of execute and doResetPasswordAge, so after a save or a reset the
		// page reloads the configuration and shows the stored values.
		return "view";
	}

	public String execute() throws Exception
	{
		// Starts from the stored configuration, so any setting not written below keeps its
		// previous value instead of being cleared.
		pluginConfiguration = pluginConfigurationService.getConfiguration();
		pluginConfiguration.setEnabled(enabled);
		// When the policy is switched off only the flag is saved; every other submitted value is
		// ignored and the stored ones stay as they were.
		if (enabled)
		{
			// These parses assume validate already accepted the strings; a blank or non-numeric
			// value here would throw NumberFormatException.
			pluginConfiguration.setMaximumPasswordAge(Integer.parseInt(maximumPasswordAge));
			pluginConfiguration.setPasswordsRemebmeredInHistory(Integer.parseInt(passwordsRemebmeredInHistory));
			pluginConfiguration.setMinPasswordLength(Integer.parseInt(minPasswordLength));
			pluginConfiguration.setMaxPasswordLength(Integer.parseInt(maxPasswordLength));
			pluginConfiguration.setAdminCanSkipPasswordChange(adminCanSkipPasswordChange);

			if (passwordCharacterCharacteristicsEnabled)
			{
				pluginConfiguration.setNumberOfCharacteristics(Integer.parseInt(numberOfCharacteristics));
				pluginConfiguration.setDigitCharacterRule(Integer.parseInt(digitCharacterRule));
				pluginConfiguration.setNonAlphanumericCharacterRule(Integer.parseInt(nonAlphanumericCharacterRule));
				pluginConfiguration.setUppercaseCharacterRule(Integer.parseInt(uppercaseCharacterRule));
				pluginConfiguration.setLowercaseCharacterRule(Integer.parseInt(lowercaseCharacterRule));
			} else
			{
				// Turning characteristics off saves a count of 0 but leaves the four stored rule
				// values untouched, which is what doInput reads to uncheck the box.
				pluginConfiguration.setNumberOfCharacteristics(0);
			}

			//notifications
			pluginConfiguration.setPasswordExpirationNotifierEnabled(passwordExpirationNotifierEnabled);
			if (passwordExpirationNotifierEnabled)
			{
				// Template texts are only written while the notifier is on; with it off, the
				// stored subjects, bodies and sender name are kept.
				pluginConfiguration.setPasswordExpirationNotifierDuration(Integer.parseInt(passwordExpirationNotifierDuration));
				saveDefaultLanguageText(EmailTemplate.FROM_NAME, passwordExpirationNotifierEmailFromName);
				saveDefaultLanguageText(EmailTemplate.EXPIRING_SUBJECT, passwordExpirationNotifierEmailSubject);
				saveDefaultLanguageText(EmailTemplate.EXPIRING_BODY, passwordExpirationNotifierEmailBody);
				saveDefaultLanguageText(EmailTemplate.EXPIRED_SUBJECT, passwordExpiredNotifierEmailSubject);
				saveDefaultLanguageText(EmailTemplate.EXPIRED_BODY, passwordExpiredNotifierEmailBody);
			}

			//user account locking
			pluginConfiguration.setUserAccountLockingEnabled(userAccountLockingEnabled);
			if (pluginConfiguration.getUserAccountLockingEnabled())
				pluginConfiguration.setUserAccountLockedPageConent(userAccountLockedPageConent);
			pluginConfiguration.setUserAccountLockingAfterPasswordExpirationEnabled(userAccountLockingAfterPasswordExpirationEnabled);
			if (pluginConfiguration.getUserAccountLockingAfterPasswordExpirationEnabled())
			{
				pluginConfiguration.setDaysAfterPasswordExpirationToLockUserAccount(Integer
						.parseInt(daysAfterPasswordExpirationToLockUserAccount));
			}
			pluginConfiguration.setUserAccountLockingAfterFailedLoginsEnabled(getUserAccountLockingAfterFailedLoginsEnabled());
			// Parsed even when failed-login locking is off, which works because validate requires
			// this field to hold 1 or more whenever the policy is enabled.
			pluginConfiguration.setNumberOfFailedAttemptsToLockUser(Integer.parseInt(getNumberOfFailedAttemptsToLockUser()));

		}

		pluginConfigurationService.saveConfiguration(pluginConfiguration);

		// Saving happens before doDefault reloads the configuration, so the "view" page shows what
		// was just persisted.
		return doDefault();
	}

	/**
	 * Replaces only the default-language entry of a template's translation JSON and stores the
	 * result under the same id. A null value skips the update entirely, so a field left out of the
	 * request keeps its stored text; an empty string is written as given.
	 */
	private void saveDefaultLanguageText(String translationId, String value)
	{
		if (value != null)
		{
			// The default-language key is read from this same JSON, so the other language entries
			// in it are carried over by updateJson.
			String json = pluginConfigurationService.getTranslationJson(translationId);
			passwordPolicyPropertiesService.setPropertyValue(translationId,
					LangTranslationHelper.updateJson(json, LangTranslationHelper.getObject(json).getDefaultLanguageKey(), value));
		}
	}

	@Override
	public void validate()
	{
		// Every check below adds field errors and none stops early, so one submit can report
		// problems on several fields at once.
		super.validate();
		if (enabled)
		{
			// 0 is allowed here; the notifier check further down rejects it when expiry
			// notifications are enabled.
			Integer maximumPasswordAgeInt = validateNumericAndRange(maximumPasswordAge, "maximumPasswordAge", 0,
					365);

			validateNumericAndRange(passwordsRemebmeredInHistory, "passwordsRemebmeredInHistory", 0, 100);

			final int MAX_PASSWORD_LENGTH = 255;

			Integer minPasswordLengthNumber = validateNumericAndRange(minPasswordLength, "minPasswordLength", 6,
					MAX_PASSWORD_LENGTH);

			Integer maxPasswordLengthValidNumber = validateNumericAndRange(maxPasswordLength, "maxPasswordLength", 6,
					MAX_PASSWORD_LENGTH);

			// stop if at least one value was missing or had validation error
			if (minPasswordLengthNumber != null && maxPasswordLengthValidNumber != null)
			{
				// last check if min is smaller then max
				if (minPasswordLengthNumber > maxPasswordLengthValidNumber)
				{
					addFieldError("minPasswordLength", "Minimum password length can't be greater than maximum");
				}
			}

			if (passwordCharacterCharacteristicsEnabled)
			{
				// check if something was entered for numberOfCharacteristics
				if (validateNumericAndRange(numberOfCharacteristics, "numberOfCharacteristics", 1, 4) != null)
				{

					Integer digitCharacterRuleNumber = validateNumericAndRange(digitCharacterRule, "digitCharacterRule", 0, 255);
					Integer nonAlphanumericCharacterRuleNumber = validateNumericAndRange(nonAlphanumericCharacterRule,
							"nonAlphanumericCharacterRule", 0, 255);
					Integer uppercaseCharacterRuleNumber = validateNumericAndRange(uppercaseCharacterRule, "uppercaseCharacterRule", 0,
							255);
					Integer lowercaseCharacterRuleNumber = validateNumericAndRange(lowercaseCharacterRule, "lowercaseCharacterRule", 0,
							255);

					// The count and sum checks below run only if all four rules parsed and lie in
					// 0 to 255.
					boolean rulesValid = digitCharacterRuleNumber != null && nonAlphanumericCharacterRuleNumber != null
							&& uppercaseCharacterRuleNumber != null && lowercaseCharacterRuleNumber != null;

					if (rulesValid)
					{
						// first check if there is at least enogh rules to match required characteristics number
						int numberOfRules = 0;
						if (digitCharacterRuleNumber > 0)
						{
							numberOfRules++;
						}
						if (nonAlphanumericCharacterRuleNumber > 0)
						{
							numberOfRules++;
						}
						if (uppercaseCharacterRuleNumber > 0)
						{
							numberOfRules++;
						}
						if (lowercaseCharacterRuleNumber > 0)
						{
							numberOfRules++;
						}
						// Safe to parse again, because reaching this point means
						// validateNumericAndRange accepted the same string.
						int numberOfCharacteristicsInt = Integer.parseInt(numberOfCharacteristics);
						if (numberOfRules < numberOfCharacteristicsInt)
						{
							addFieldError("numberOfCharacteristics", "Max number of characteristict is " + numberOfRules);
						} else if (minPasswordLengthNumber != null)
						{

							// check minPasswordLength against sum of character rules
							int characterRuleSum = digitCharacterRuleNumber + nonAlphanumericCharacterRuleNumber
									+ uppercaseCharacterRuleNumber + lowercaseCharacterRuleNumber;
							if (characterRuleSum > minPasswordLengthNumber)
							{
								addFieldError("minPasswordLength", "Minimum length based on defined character rules is "
										+ characterRuleSum);
							}
						}
					}
				}
			}

			if (passwordExpirationNotifierEnabled)
			{
				// Only the duration, subject and sender name are checked; the two bodies and the
				// expired-password subject have no checks here.
				validateNumericAndRange(passwordExpirationNotifierDuration, "passwordExpirationNotifierDuration", 1, 31);
				if (StringUtils.isBlank(passwordExpirationNotifierEmailSubject))
				{
					addFieldError("passwordExpirationNotifierEmailSubject", "Email subject is required");
				} else if (passwordExpirationNotifierEmailSubject.length() > 250)
				{
					addFieldError("passwordExpirationNotifierEmailSubject", "Subject can't be longer than 250 characters");
				}
				if (StringUtils.isBlank(passwordExpirationNotifierEmailFromName))
				{
					addFieldError("passwordExpirationNotifierEmailFromName", "From name is required");
				} else if (passwordExpirationNotifierEmailFromName.length() > 250)
				{
					addFieldError("passwordExpirationNotifierEmailFromName", "From name can't be longer than 250 characters");
				}
			}

			// Expiry notifications need passwords to expire: an age of 0 that passed its range
			// check is rejected while the notifier is on. An invalid age gives null and is already
			// reported above.
			if (passwordExpirationNotifierEnabled && maximumPasswordAgeInt != null && maximumPasswordAgeInt == 0)
			{
				addFieldError("passwordExpirationNotifierEnabled",
						"To enable notifier maximum password age must be greater than 0");
			}
			if (userAccountLockingAfterPasswordExpirationEnabled)
			{
				validateNumericAndRange(daysAfterPasswordExpirationToLockUserAccount, "daysAfterPasswordExpirationToLockUserAccount", 1, 1000);
			}

			// Checked whenever the policy is enabled, even when failed-login locking is off,
			// because execute always parses this value.
			validateNumericAndRange(getNumberOfFailedAttemptsToLockUser(), "numberOfFailedAttemptsToLockUser", 1, Integer.MAX_VALUE);
		}
	}

	/**
	 * Returns the parsed value, or null after adding one field error, so callers can test the
	 * result to decide whether dependent checks can run. Blank text, anything with a non-digit
	 * such as "-5" or "+5", and values beyond int range all get the BAD_INTEGER message. Both
	 * bounds are inclusive, and the range check runs only when both bounds are non-null.
	 */
	private Integer validateNumericAndRange(String value, String fieldName, Integer min, Integer max)
	{

		// isNumeric accepts only digits, so a sign or spaces fail here; isValidInteger then
		// catches digit strings too large for int.
		if (StringUtils.isBlank(value) || !StringUtils.isNumeric(value) || !isValidInteger(value))
		{
			addFieldError(fieldName, getText("BAD_INTEGER", value));
			return null;
		} else
		{
			if (min != null && max != null)
			{
				Integer intValue = Integer.parseInt(value);
				if (intValue < min || intValue > max)
				{
					addFieldError(fieldName, "Number must be between " + min + " and " + max + ".");
					return null;
				}
			}
			return Integer.parseInt(value);
		}
	}

	/**
	 * Catches overflow that isNumeric lets through: "2147483647" gives true, while "2147483648"
	 * makes parseInt throw and gives false.
	 */
	private boolean isValidInteger(String value)
	{
		try
		{
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Limited to POST because it changes stored data; it runs without the field validation, since
	 * it reads none of the form fields.
	 */
	@PermittedMethods({ HttpMethod.POST })
	public String doResetPasswordAge() throws Exception
	{
		passwordPolicyService.resetPasswordAge();
		return doDefault();
	}

	/**
	 * Read by the page to list lock-after-date policies; it queries the locking service on each
	 * call, and nothing is cached.
	 */
	public List<FormattedLockingAfterDateUserPolicy> getAllLockAfterDatePolicies()
	{
		return lockService.getAllLockAfterDatePolicies();
	}

	/**
	 * Like the list above, it asks the locking service again on each call.
	 */
	public boolean getIsAnyUserAccountLockAfterDatePolicyExists()
	{
		return lockService.isAnyUserAccountLockAfterDatePolicyExists();
	}

	/**
	 * Gives the page the configuration loaded by the last do method; before any of them runs it
	 * returns null.
	 */
	public PluginConfiguration getPluginConfiguration()
	{
		return pluginConfiguration;
	}

	public Boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(Boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getMaximumPasswordAge()
	{
		return maximumPasswordAge;
	}

	public void setMaximumPasswordAge(String maximumPasswordAge)
	{
		this.maximumPasswordAge = maximumPasswordAge;
	}

	public String getPasswordsRemebmeredInHistory()
	{
		return passwordsRemebmeredInHistory;
	}

	public void setPasswordsRemebmeredInHistory(String passwordsRemebmeredInHistory)
	{
		this.passwordsRemebmeredInHistory = passwordsRemebmeredInHistory;
	}

	public String getMinPasswordLength()
	{
		return minPasswordLength;
	}

	public void setMinPasswordLength(String minPasswordLength)
	{
		this.minPasswordLength = minPasswordLength;
	}

	public String getMaxPasswordLength()
	{
		return maxPasswordLength;
	}

	public void setMaxPasswordLength(String maxPasswordLength)
	{
		this.maxPasswordLength = maxPasswordLength;
	}

	public String getDigitCharacterRule()
	{
		return digitCharacterRule;
	}

	public void setDigitCharacterRule(String digitCharacterRule)
	{
		this.digitCharacterRule = digitCharacterRule;
	}

	public String getNonAlphanumericCharacterRule()
	{
		return nonAlphanumericCharacterRule;
	}

	public void setNonAlphanumericCharacterRule(String nonAlphanumericCharacterRule)
	{
		this.nonAlphanumericCharacterRule = nonAlphanumericCharacterRule;
	}

	public String getUppercaseCharacterRule()
	{
		return uppercaseCharacterRule;
	}

	public void setUppercaseCharacterRule(String uppercaseCharacterRule)
	{
		this.uppercaseCharacterRule = uppercaseCharacterRule;
	}

	public String getLowercaseCharacterRule()
	{
		return lowercaseCharacterRule;
	}

	public void setLowercaseCharacterRule(String lowercaseCharacterRule)
	{
		this.lowercaseCharacterRule = lowercaseCharacterRule;
	}

	public String getNumberOfCharacteristics()
	{
		return numberOfCharacteristics;
	}

	public void setNumberOfCharacteristics(String numberOfCharacteristics)
	{
		this.numberOfCharacteristics = numberOfCharacteristics;
	}

	public Boolean getPasswordCharacterCharacteristicsEnabled()
	{
		return passwordCharacterCharacteristicsEnabled;
	}

	public void setPasswordCharacterCharacteristicsEnabled(Boolean passwordCharacterCharacteristicsEnabled)
	{
		this.passwordCharacterCharacteristicsEnabled = passwordCharacterCharacteristicsEnabled;
	}

	public Boolean getPasswordAgeReseted()
	{
		return passwordAgeReseted;
	}

	public void setPasswordAgeReseted(Boolean passwordAgeReseted)
	{
		this.passwordAgeReseted = passwordAgeReseted;
	}

	public Boolean getAdminCanSkipPasswordChange()
	{
		return adminCanSkipPasswordChange;
	}

	public void setAdminCanSkipPasswordChange(Boolean adminCanSkipPasswordChange)
	{
		this.adminCanSkipPasswordChange = adminCanSkipPasswordChange;
	}

	public Boolean getPasswordExpirationNotifierEnabled()
	{
		return passwordExpirationNotifierEnabled;
	}

	public void setPasswordExpirationNotifierEnabled(Boolean passwordExpirationNotifierEnabled)
	{
		this.passwordExpirationNotifierEnabled = passwordExpirationNotifierEnabled;
	}

	public String getPasswordExpirationNotifierDuration()
	{
		return passwordExpirationNotifierDuration;
	}

	public void setPasswordExpirationNotifierDuration(String passwordExpirationNotifierDuration)
	{
		this.passwordExpirationNotifierDuration = passwordExpirationNotifierDuration;
	}

	public String getPasswordExpirationNotifierEmailSubject()
	{
		return passwordExpirationNotifierEmailSubject;
	}

	public void setPasswordExpirationNotifierEmailSubject(String passwordExpirationNotifierEmailSubject)
	{
		this.passwordExpirationNotifierEmailSubject = passwordExpirationNotifierEmailSubject;
	}

	public String getPasswordExpirationNotifierEmailBody()
	{
		return passwordExpirationNotifierEmailBody;
	}

	public void setPasswordExpirationNotifierEmailBody(String passwordExpirationNotifierEmailBody)
	{
		this.passwordExpirationNotifierEmailBody = passwordExpirationNotifierEmailBody;
	}

	public String getPasswordExpirationNotifierEmailFromName()
	{
		return passwordExpirationNotifierEmailFromName;
	}

	public void setPasswordExpirationNotifierEmailFromName(String passwordExpirationNotifierEmailFromName)
	{
		this.passwordExpirationNotifierEmailFromName = passwordExpirationNotifierEmailFromName;
	}

	public String getPasswordExpiredNotifierEmailSubject()
	{
		return passwordExpiredNotifierEmailSubject;
	}

	public void setPasswordExpiredNotifierEmailSubject(String passwordExpiredNotifierEmailSubject)
	{
		this.passwordExpiredNotifierEmailSubject = passwordExpiredNotifierEmailSubject;
	}

	public String getPasswordExpiredNotifierEmailBody()
	{
		return passwordExpiredNotifierEmailBody;
	}

	public void setPasswordExpiredNotifierEmailBody(String passwordExpiredNotifierEmailBody)
	{
		this.passwordExpiredNotifierEmailBody = passwordExpiredNotifierEmailBody;
	}

	public Boolean getUserAccountLockingEnabled()
	{
		return userAccountLockingEnabled;
	}

	public void setUserAccountLockingEnabled(Boolean userAccountLockingEnabled)
	{
		this.userAccountLockingEnabled = userAccountLockingEnabled;
	}

	public String getDaysAfterPasswordExpirationToLockUserAccount()
	{
		return daysAfterPasswordExpirationToLockUserAccount;
	}

	public void setDaysAfterPasswordExpirationToLockUserAccount(String daysAfterPasswordExpirationToLockUserAccount)
	{
		this.daysAfterPasswordExpirationToLockUserAccount = daysAfterPasswordExpirationToLockUserAccount;
	}

	public String getUserAccountLockedPageConent()
	{
		return userAccountLockedPageConent;
	}

	public void setUserAccountLockedPageConent(String userAccountLockedPageConent)
	{
		this.userAccountLockedPageConent = userAccountLockedPageConent;
	}

	public String getMaximumPasswordAgeField()
	{
		return maximumPasswordAgeField;
	}

	public void setMaximumPasswordAgeField(String maximumPasswordAgeField)
	{
		this.maximumPasswordAgeField = maximumPasswordAgeField;
	}

	public Boolean getUserAccountLockingAfterPasswordExpirationEnabled()
	{
		return userAccountLockingAfterPasswordExpirationEnabled;
	}

	public void setUserAccountLockingAfterPasswordExpirationEnabled(Boolean userAccountLockingAfterPasswordExpirationEnabled)
	{
		this.userAccountLockingAfterPasswordExpirationEnabled = userAccountLockingAfterPasswordExpirationEnabled;
	}

	public Boolean getUserAccountLockingAfterFailedLoginsEnabled()
	{
		return userAccountLockingAfterFailedLoginsEnabled;
	}

	public void setUserAccountLockingAfterFailedLoginsEnabled(Boolean userAccountLockingAfterFailedLoginsEnabled)
	{
		this.userAccountLockingAfterFailedLoginsEnabled = userAccountLockingAfterFailedLoginsEnabled;
	}

	public String getNumberOfFailedAttemptsToLockUser()
	{
		return numberOfFailedAttemptsToLockUser;
	}

	public void setNumberOfFailedAttemptsToLockUser(String numberOfFailedAttemptsToLockUser)
	{
		this.numberOfFailedAttemptsToLockUser = numberOfFailedAttemptsToLockUser;
	}

	/**
	 * Returns the same field-error map built up by validate and validateNumericAndRange, under a
	 * second getter name.
	 */
	public Map getErrors()
	{
		return getFieldErrors();
	}

}
