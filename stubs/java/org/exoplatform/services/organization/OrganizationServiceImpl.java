// Stand-in for the platform's OrganizationService: users, groups and memberships kept in memory.
package org.exoplatform.services.organization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * Keeps users, groups, membership types and memberships under the instance lock and serves them
 * through handler objects built on its private look-ups. removeUser calls each listener's
 * preDelete, drops the user with its memberships, then calls postDelete, with the listeners called
 * outside the lock. A checked listener exception comes back as IllegalStateException and stops the
 * removal or the remaining listeners.
 */
@Component
public class OrganizationServiceImpl implements OrganizationService {

  private final Map<String, User>           users             = new LinkedHashMap<>();

  private final Map<String, Group>          groups            = new LinkedHashMap<>();

  private final Map<String, MembershipType> types             = new LinkedHashMap<>();

  private final List<Membership>            memberships       = new ArrayList<>();

  private final List<UserEventListener>     userListeners     = new CopyOnWriteArrayList<>();

  private final GroupHandler                groupHandler      = this::group;

  private final MembershipTypeHandler       typeHandler       = this::type;

  private final MembershipHandler           membershipHandler = this::membershipsOf;

  private final UserHandler                 userHandler       = new Users();

  @Override
  public GroupHandler getGroupHandler() {
    return groupHandler;
  }

  @Override
  public MembershipTypeHandler getMembershipTypeHandler() {
    return typeHandler;
  }

  @Override
  public UserHandler getUserHandler() {
    return userHandler;
  }

  @Override
  public MembershipHandler getMembershipHandler() {
    return membershipHandler;
  }

  public synchronized void addUser(String userName) {
    users.putIfAbsent(userName, new UserData(userName));
  }

  public synchronized void addGroup(String id, String label) {
    groups.put(id, new GroupData(id, label));
  }

  public synchronized void addMembershipType(String name) {
    types.putIfAbsent(name, new TypeData(name));
  }

  /**
   * Adds the membership once.
   */
  public synchronized void addMembership(String userName, String groupId, String membershipType) {
    MembershipData membership = new MembershipData(userName, groupId, membershipType);
    if (!memberships.contains(membership)) {
      memberships.add(membership);
    }
  }

  private synchronized Group group(String id) {
    return groups.get(id);
  }

  private synchronized MembershipType type(String name) {
    return types.get(name);
  }

  private synchronized User user(String userName) {
    return users.get(userName);
  }

  private synchronized List<Membership> membershipsOf(String userName) {
    return memberships.stream().filter(m -> Objects.equals(m.getUserName(), userName)).toList();
  }

  private User remove(String userName, boolean broadcast) {
    User user = user(userName);
    if (user == null) {
      return null;
    }
    if (broadcast) {
      for (UserEventListener listener : userListeners) {
        notify(() -> listener.preDelete(user));
      }
    }
    synchronized (this) {
      users.remove(userName);
      memberships.removeIf(m -> Objects.equals(m.getUserName(), userName));
    }
    if (broadcast) {
      for (UserEventListener listener : userListeners) {
        notify(() -> listener.postDelete(user));
      }
    }
    return user;
  }

  private static void notify(Call call) {
    try {
      call.run();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("User event listener failed", e);
    }
  }

  private class Users implements UserHandler {

    @Override
    public void addUserEventListener(UserEventListener listener) {
      userListeners.add(listener);
    }

    @Override
    public User findUserByName(String userName) {
      return user(userName);
    }

    @Override
    public User removeUser(String userName, boolean broadcast) {
      return remove(userName, broadcast);
    }
  }

  private interface Call {
    void run() throws Exception;
  }

  private record UserData(String userName) implements User {
    @Override
    public String getUserName() {
      return userName;
    }
  }

  private record GroupData(String id, String label) implements Group {
    @Override
    public String getId() {
      return id;
    }

    @Override
    public String getLabel() {
      return label;
    }
  }

  private record TypeData(String name) implements MembershipType {
    @Override
    public String getName() {
      return name;
    }
  }

  private record MembershipData(String userName, String groupId, String membershipType) implements Membership {
    @Override
    public String getUserName() {
      return userName;
    }

    @Override
    public String getGroupId() {
      return groupId;
    }

    @Override
    public String getMembershipType() {
      return membershipType;
    }
  }

}
