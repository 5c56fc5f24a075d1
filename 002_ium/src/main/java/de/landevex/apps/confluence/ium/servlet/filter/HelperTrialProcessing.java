/*
 * Enforces a five-user cap on the configured disabled groups and builds localized admin alerts
 * about it. adjustStatus4FreeVersion reads the comma-separated group, disabled-group and
 * queue-size settings and walks them in parallel by index. It trims queue sizes and hands each
 * pair to doProcessPair, which removes surplus members from both groups, and the user budget
 * shrinks after each pair. exceedLimitByCopyUsers2TargetGroup checks beforehand whether copying
 * users into a disabled group would pass the cap, and getMessageForManagementOperation turns that
 * result into text. The mark* methods save alert records whose messages come from the static
 * builders, each of which resolves the current user's locale.
 */
package de.landevex.apps.confluence.ium.servlet.filter;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.job.ProcessResult;
import de.landevex.apps.confluence.ium.model.AlertType;
import de.landevex.apps.confluence.ium.model.FreeProcessing;
import de.landevex.apps.confluence.ium.model.FreeProcessingFactory;
import de.landevex.apps.confluence.ium.model.IUMAlertDTO;
import de.landevex.apps.confluence.ium.repository.IUMAlertRepository;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HelperTrialProcessing {

	private static final Logger LOG = LoggerFactory.getLogger(HelperTrialProcessing.class);

	/**
	 * Shared formatter, used only for the timestamp in doProcessPair's debug log.
	 */
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Alerts built by the mark* methods are saved through this repository.
	 */
	private final IUMAlertRepository alertRepository;
	
	/**
	 * Supplies the member lists used to size and trim groups.
	 */
	private final IUMHelperService helperService;
	
	/**
	 * Gives cached member counts and member names for a group.
	 */
	private final IUMHelperCacheService iumHelperCacheService;
	
	
	@Inject
	public HelperTrialProcessing(IUMAlertRepository alertRepository,IUMHelperService helperService,IUMHelperCacheService iumHelperCacheService) {
		this.alertRepository=alertRepository;
		this.helperService=helperService;
		this.iumHelperCacheService=iumHelperCacheService;
	
	}


	/**
	 * Trims every configured pair and returns one ProcessResult per pair, or an empty list when no
	 * disabled groups are configured. The three settings are matched by position, so the i-th
	 * group, disabled group and queue size belong together. The disabled-group list needs at least
	 * as many entries as the group list. A missing or unparsable queue size is only logged and
	 * leaves adjustSeats at 0.
	 */
	public List<ProcessResult> adjustStatus4FreeVersion(){
		List<ProcessResult> processResultList = new ArrayList<ProcessResult>();
		String sourceGroups=DAO.getIUMGroups();
		String targetGroup=DAO.getIUMGroupsDisabled();
		String queueSize=DAO.getQueueSize();
		// The reserved-license setting is written as 3 on every call, before the disabled-group
		// check.
		DAO.updateReservedLicense(String.valueOf(3));
		if (!StringUtils.isEmpty(targetGroup)) {
			String[] iumGroups= sourceGroups.split(",");
			String[] iumGroupDISs= targetGroup.split(",");
			String[] queueSizes= queueSize.split(",");
			UserAccessor userAccessor = (UserAccessor)ComponentLocator.getComponent(UserAccessor.class);
			GroupManager  groupManager = (GroupManager)ComponentLocator.getComponent(GroupManager.class);
			List<String> users = new ArrayList<String>();
			// maxUsers is a budget shared by all pairs. After each pair it drops by the current
			// size of that pair's disabled group, e.g. 5 minus 3 members leaves 2 for the next
			// pair.
			int maxUsers=5;
			int maxQueueSize=5;
			if (iumGroups.length > 0 && iumGroupDISs.length > 0) {
				for (int i =0; i< iumGroups.length;i++) {
					int adjustSeats = 0;
					try {
						int qSize =  Integer.parseInt(queueSizes[i]);
						// Queue sizes above the cap are cut to it and the excess is reported as
						// adjustSeats, so a size of 8 stores 5 and gives 3. The chained assignment
						// then sets maxQueueSize to 0, so any positive size in a later entry is
						// stored as 0 and reported whole.
						if (qSize > maxQueueSize) {
							adjustSeats=qSize-maxQueueSize;
							qSize = maxQueueSize;
							queueSizes[i]=String.valueOf(qSize);
							qSize=maxQueueSize=0;
						}
					}catch(Exception e) {
						LOG.error("Exception " + e.getMessage(), e);
					}
					// The disabled group is passed as doProcessPair's source and the configured
					// group as its target, and members are removed from both.
					ProcessResult processResult = doProcessPair(groupManager, userAccessor, iumGroupDISs[i], iumGroups[i], maxUsers);
					processResult.setAdjustSeats(adjustSeats);
					processResultList.add(processResult);
					users.addAll(processResult.getUsers());
					try {
						maxUsers -= helperService.getUsersFromGroup(iumGroupDISs[i]).size();
					} catch (EntityException e) {
						LOG.error("EntityException "+e.getMessage(), e);
					}
				}
				// The sizes are written back in their original order. Entries that failed to parse
				// keep their old text.
				DAO.updateQueueSize(String.join(",", queueSizes));
			}
		}
		return processResultList;
	}


	/**
	 * Removes members from both groups until sourceGroup's cached count fits maxUsers, e.g. a
	 * count of 8 against 5 removes 3. Users are taken in the order getUsersFromGroup returns them.
	 * A failed removal is logged and not counted, so the next user is tried. A count at or below
	 * the limit gives a result with zero removals. A failure while fetching groups or users is
	 * logged and returns what was recorded so far.
	 */
	private ProcessResult doProcessPair(GroupManager groupManager, UserAccessor userAccessor, String sourceGroup, String targetGroup, Integer maxUsers) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("HelperTrialProcessing process groups = {} -> {}  at [ {} ] ", sourceGroup, targetGroup, SDF.format(new Date()));
		}
		int groupNameCount =iumHelperCacheService.countFromCacheUsersForGroupReal(sourceGroup);
		ProcessResult processResult =new ProcessResult("MembershipJob", sourceGroup, targetGroup);
		// Starts at zero so the per-user increments below add up to the removal count.
		processResult.setUserRemoved(0l);
		if (groupNameCount > maxUsers) {
			try {
				Group sGroup= groupManager.getGroup(sourceGroup);
				Group tGroup= groupManager.getGroup(targetGroup);
				List<ConfluenceUser> users =helperService.getUsersFromGroup((Group)sGroup);
				int removeCount = groupNameCount-maxUsers;
				for (ConfluenceUser user : users) {
					try {
						groupManager.removeMembership(sGroup, user);
						// A user counts as removed only after both removals succeed. If the first
						// succeeds and the second throws, the user has left sourceGroup but is not
						// recorded.
						groupManager.removeMembership(tGroup, user);
						processResult.getUsers().add(user.getName());
						removeCount--;
						processResult.setUserRemoved(processResult.getUserRemoved()+1);
					}catch (Exception e) {
						LOG.error("Exception while removing user from group ["+sourceGroup+"]", e);
					}
					if (removeCount ==0 ) {
						break;
					}
				}
				maxUsers = 0;
				return processResult;
			} catch (Exception e) {
				LOG.error("Exception while removing user from group ["+sourceGroup+"]", e);
			}
		}
		return processResult;
	}
	
	/**
	 * Saves an active, admin-only alert about copying into a group. A null alertType is stored as
	 * ALERT_NONE's value.
	 */
	public IUMAlertDTO markSyncProcessingError(AlertType alertType,String userName,String targetGroup,int size) {
		IUMAlertDTO alertDTO=new IUMAlertDTO();
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setUserName(userName);
		alertDTO.setType(alertType!=null?alertType.getValue():AlertType.ALERT_NONE.getValue());
		alertDTO.setMessage(getMessageForSyncAlerts(targetGroup,size));
		alertRepository.save(alertDTO);
		return alertDTO;
	}
	
	/**
	 * Same alert shape as markSyncProcessingError, carrying the membership-removal message.
	 */
	public IUMAlertDTO markMembershipChanges(AlertType alertType,String userName,String targetGroup,int adjustUsers,int adjustSeats) {
		IUMAlertDTO alertDTO=new IUMAlertDTO();
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setUserName(userName);
		alertDTO.setType(alertType!=null?alertType.getValue():AlertType.ALERT_NONE.getValue());
		alertDTO.setMessage(getMessageForMembershipAlerts(targetGroup,adjustUsers,adjustSeats));
		alertRepository.save(alertDTO);
		return alertDTO;
	}
	
	/**
	 * Same alert shape as markSyncProcessingError, carrying the queue-size message.
	 */
	public  IUMAlertDTO markGroupSizeAdjust(AlertType alertType,String userName,String targetGroup,int adjustUsers,int adjustSeats) {
		IUMAlertDTO alertDTO=new IUMAlertDTO();
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setUserName(userName);
		alertDTO.setType(alertType!=null?alertType.getValue():AlertType.ALERT_NONE.getValue());
		alertDTO.setMessage(getMessageForGroupSizeAlerts(targetGroup,adjustUsers,adjustSeats));
		alertRepository.save(alertDTO);
		return alertDTO;
	}
	
	/**
	 * Chooses the message by the sign of days: positive uses the will-expire text, negative the
	 * was-expired text with the sign flipped, and zero the today text. No user name is set on this
	 * alert.
	 */
	public IUMAlertDTO markLicenseExpireError(AlertType alertType,long days) {
		IUMAlertDTO alertDTO=new IUMAlertDTO();
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setType(alertType!=null?alertType.getValue():AlertType.ALERT_NONE.getValue());
		if (days> 0) 
			alertDTO.setMessage(getMessageForLicenseWillExpireAlerts(days));
		else if (days < 0)	 
			alertDTO.setMessage(getMessageForLicenseWasExpiredAlerts(days));
		else	 
			alertDTO.setMessage(getMessageForLicenseTodayExpiredAlerts(days));
		alertRepository.save(alertDTO);
		return alertDTO;
	}
	
	/**
	 * Returns the factory's result unchanged when not in free mode. Otherwise it warns only when
	 * toGroup is one of the disabled groups and the union of its cached members and selectedUsers
	 * exceeds 5. For example, 4 members plus 3 selected users, one of them already a member, gives
	 * 6 distinct users, so exceed is 1 and countUsers is 3.
	 */
	public FreeProcessing exceedLimitByCopyUsers2TargetGroup(String toGroup, String[] selectedUsers) {
		FreeProcessing freeProcessing = FreeProcessingFactory.createFreeProcessing();
		if (!freeProcessing.isFree()) {
			return freeProcessing;
		}
		String[] groupsDisabled=DAO.getIUMGroupsDisabled().split(",");
		if (!checkArray(groupsDisabled,toGroup)) {
			freeProcessing.setWarning(false);
			return freeProcessing;
		}
		
		freeProcessing.setDisableGroup(toGroup);
		freeProcessing.setCountDisableGroup(iumHelperCacheService.countFromCacheUsersForGroupReal(toGroup));
		// The sum is a quick first check. The set below drops users counted twice, so a sum over 5
		// can still end without a warning.
		if ((freeProcessing.getCountDisableGroup() + selectedUsers.length) > 5) {
			Set<String> users = new HashSet<String>();
			users.addAll(iumHelperCacheService.getUsersForGroup(toGroup));
			users.addAll(Arrays.asList(selectedUsers));
			if (users.size() > 5) {
				freeProcessing.setWarning(true);
				freeProcessing.setCountUsers(selectedUsers.length );
				freeProcessing.setExceed(users.size() - 5 );
				return freeProcessing;
			}
		}
		freeProcessing.setWarning(false);
		return freeProcessing;
	}
	
	
	public FreeProcessing exceedLimitByCopyUsers2TargetGroup(String targetGroup, Set<String> selectedUsers) {
		return exceedLimitByCopyUsers2TargetGroup(targetGroup, selectedUsers.toArray(new String[selectedUsers.size()]));
	}
	
	/**
	 * Returns null when the result carries no warning. Otherwise it fills the exceed.license text
	 * in the current user's locale with the selected count, the group, the cap 5 and the excess,
	 * in that order.
	 */
	public static String getMessageForManagementOperation(FreeProcessing freeProcessing) {
		LocaleManager lManager   = (LocaleManager)ComponentLocator.getComponent(LocaleManager.class);
		I18NBeanFactory i18NBeanFactory=(I18NBeanFactory)ComponentLocator.getComponent(I18NBeanFactory.class);
		Locale locale = lManager.getLocale(AuthenticatedUserThreadLocal.get());
		I18NBean i18NBean = i18NBeanFactory.getI18NBean(locale);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Locale="+locale.getLanguage()+"default="+Locale.getDefault().getLanguage());
			LOG.debug("de.landevex.apps.confluence.IUM.exceed.license= "+i18NBean.getText("de.landevex.apps.confluence.IUM.exceed.license"));
		}
		return freeProcessing.isWarning()?String.format(i18NBean.getText("de.landevex.apps.confluence.IUM.exceed.license"),
				freeProcessing.getCountUsers(),
				freeProcessing.getDisableGroup(),
				5,
				freeProcessing.getExceed()
			):null;
	}
	
	/**
	 * Arguments reach the pattern in the order cap, removed users, group, seats, and the pattern's
	 * placeholders must match that order.
	 */
	public static  String getMessageForMembershipAlerts(String targetGroup,int adjustUsers,int adjustSeats) {
		LocaleManager lManager   = (LocaleManager)ComponentLocator.getComponent(LocaleManager.class);
		I18NBeanFactory i18NBeanFactory=(I18NBeanFactory)ComponentLocator.getComponent(I18NBeanFactory.class);
		Locale locale = lManager.getLocale(AuthenticatedUserThreadLocal.get());
		I18NBean i18NBean = i18NBeanFactory.getI18NBean(locale);
		return String.format(i18NBean.getText("de.landevex.apps.confluence.IUM.removed.free.group"),5,adjustUsers,targetGroup,adjustSeats);
	}
	
	/**
	 * Uses the same argument order as the membership message but with the queue text.
	 */
	public static  String getMessageForGroupSizeAlerts(String targetGroup,int adjustUsers,int adjustSeats) {
		LocaleManager lManager   = (LocaleManager)ComponentLocator.getComponent(LocaleManager.class);
		I18NBeanFactory i18NBeanFactory=(I18NBeanFactory)ComponentLocator.getComponent(I18NBeanFactory.class);
		Locale locale = lManager.getLocale(AuthenticatedUserThreadLocal.get());
		I18NBean i18NBean = i18NBeanFactory.getI18NBean(locale);
		return String.format(i18NBean.getText("de.landevex.apps.confluence.IUM.removed.free.queue"),5,adjustUsers,targetGroup,adjustSeats);
	}
	
	/**
	 * Formats the copy.group text with the cap 5 and the group name, and len is not used.
	 */
	public static String getMessageForSyncAlerts(String targetGroup,int len) {
		LocaleManager lManager   = (LocaleManager)ComponentLocator.getComponent(LocaleManager.class);
		I18NBeanFactory i18NBeanFactory=(I18NBeanFactory)ComponentLocator.getComponent(I18NBeanFactory.class);
		Locale locale = lManager.getLocale(AuthenticatedUserThreadLocal.get());
		I18NBean i18NBean = i18NBeanFactory.getI18NBean(locale);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Locale="+locale.getLanguage()+"default="+Locale.getDefault().getLanguage());
			LOG.debug("de.landevex.apps.confluence.IUM.copy.group= "+i18NBean.getText("de.landevex.apps.confluence.IUM.copy.group"));
		}
		return String.format(i18NBean.getText("de.landevex.apps.confluence.IUM.copy.group"),5,targetGroup);
	}
	
	/**
	 * The today text is returned without formatting, so days is not used.
	 */
	public static  String getMessageForLicenseTodayExpiredAlerts(long days) {
		LocaleManager lManager   = (LocaleManager)ComponentLocator.getComponent(LocaleManager.class);
		I18NBeanFactory i18NBeanFactory=(I18NBeanFactory)ComponentLocator.getComponent(I18NBeanFactory.class);
		Locale locale = lManager.getLocale(AuthenticatedUserThreadLocal.get());
		I18NBean i18NBean = i18NBeanFactory.getI18NBean(locale);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Locale="+locale.getLanguage()+"default="+Locale.getDefault().getLanguage());
			LOG.debug("de.landevex.apps.confluence.IUM.expire.today.license.html= "+i18NBean.getText("de.landevex.apps.confluence.IUM.expire.today.license.html"));
		}
		return i18NBean.getText("de.landevex.apps.confluence.IUM.expire.today.license.html");
	}
	
	/**
	 * Formats the will-expire text with days as given.
	 */
	public static  String getMessageForLicenseWillExpireAlerts(long days) {
		LocaleManager lManager   = (LocaleManager)ComponentLocator.getComponent(LocaleManager.class);
		I18NBeanFactory i18NBeanFactory=(I18NBeanFactory)ComponentLocator.getComponent(I18NBeanFactory.class);
		Locale locale = lManager.getLocale(AuthenticatedUserThreadLocal.get());
		I18NBean i18NBean = i18NBeanFactory.getI18NBean(locale);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Locale="+locale.getLanguage()+"default="+Locale.getDefault().getLanguage());
			LOG.debug("de.landevex.apps.confluence.IUM.expire.will.license.html= "+i18NBean.getText("de.landevex.apps.confluence.IUM.expire.will.license.html"));
		}
		return String.format(i18NBean.getText("de.landevex.apps.confluence.IUM.expire.will.license.html"),days);
	}
	
	/**
	 * Expects a negative days and prints its absolute value, so -3 shows 3.
	 */
	public static  String getMessageForLicenseWasExpiredAlerts(long days) {
		LocaleManager lManager   = (LocaleManager)ComponentLocator.getComponent(LocaleManager.class);
		I18NBeanFactory i18NBeanFactory=(I18NBeanFactory)ComponentLocator.getComponent(I18NBeanFactory.class);
		Locale locale = lManager.getLocale(AuthenticatedUserThreadLocal.get());
		I18NBean i18NBean = i18NBeanFactory.getI18NBean(locale);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Locale="+locale.getLanguage()+"default="+Locale.getDefault().getLanguage());
			LOG.debug("de.landevex.apps.confluence.IUM.expire.was.license.html= "+i18NBean.getText("de.landevex.apps.confluence.IUM.expire.was.license.html"));
		}
		return String.format(i18NBean.getText("de.landevex.apps.confluence.IUM.expire.was.license.html"),days * -1);
	}
	
	/**
	 * True only on an exact match with one comma-separated entry. Entries are not trimmed, so "b"
	 * is not found in "a, b". Null or empty input gives false.
	 */
	public static boolean isInGroupList(String group,String groups) {
		if (groups == null || groups.isEmpty()) {
			return false;
		}
		if (group == null || group.isEmpty()) {
			return false;
		}
		String[] groupList = groups.split(",");
		for (String groupName : groupList) {
			if (groupName.equals(group)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Exact, case-sensitive match, so a null targetValue never matches.
	 */
	private static boolean  checkArray(String[] arr,String targetValue) {
		for (String s: arr) {
			if (s.equals(targetValue)) return true;
		}
		return false;
	}
}
