/*
 * Drives TeamsServices against the backend. The user signed up last, whose session is the stored
 * one, creates a team, invites the first user, lists the members, removes the invited user and
 * lists teams. A second test repeats the invite and removal under the Arabic (Egypt) locale. One
 * AtomicReference carries each answer in turn, and TestSupport.await clears it on every read, so
 * each call must be awaited before the next one is made.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.callbacks.TeamCallback;
import com.evtevio.core.api.callbacks.TeamListCallback;
import com.evtevio.core.api.callbacks.TeamMemberListCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.TeamMemberModel;
import com.evtevio.core.api.models.TeamModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TeamsServicesTest extends AppTestCase {

    /**
     * Captured before any test changes it, and restored after each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void createsTeamInvitesListsAndRemovesMember() {
        Context context = RuntimeEnvironment.getApplication();
        MeModel other = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        // Signed up second, so this user's session is the stored one and this user becomes the
        // team's admin. The user in other is used only by id.
        MeModel admin = TestSupport.signUp(context, TestSupport.newMail(), "secret1");

        AtomicReference<Object> result = new AtomicReference<>();
        TeamsServices.createTeam(context, "Design", "pw", new TeamCallback() {
            @Override public void onSuccess(TeamModel team) { result.set(team); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        // A failure stores the response String, so the cast fails right at this step.
        TeamModel team = (TeamModel) TestSupport.await(result);
        assertEquals("Design", team.name);
        assertTrue(team.isAdmin);

        TeamsServices.inviteMember(context, team.id, other.id, TestSupport.strings(result));
        assertEquals("Member added", TestSupport.await(result));
        // Two members: the admin who created the team and the invited user.
        assertEquals(2, members(context, team.id, result).size());

        TeamsServices.removeMember(context, team.id, other.id, TestSupport.strings(result));
        assertEquals("Member removed", TestSupport.await(result));
        ArrayList<TeamMemberModel> members = members(context, team.id, result);
        assertEquals(1, members.size());
        // Only the admin is left. intValue unboxes the member's id for the comparison with
        // admin.id.
        assertEquals(admin.id, members.get(0).id.intValue());

        TeamsServices.getTeams(context, new TeamListCallback() {
            @Override public void onSuccess(ArrayList<TeamModel> teams) { result.set(teams); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        ArrayList<?> teams = (ArrayList<?>) TestSupport.await(result);
        // The admin belongs only to this new team, so it is the first one listed.
        assertEquals(team.id, ((TeamModel) teams.get(0)).id);
    }

    @Test
    public void invitesAndRemovesAMemberInALocaleWithOtherDigits() {
        Context context = RuntimeEnvironment.getApplication();
        MeModel other = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        // The result is not needed: signing up stores this user's session, which makes this user
        // the team's creator.
        TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        AtomicReference<Object> result = new AtomicReference<>();
        TeamsServices.createTeam(context, "Design", "pw", new TeamCallback() {
            @Override public void onSuccess(TeamModel team) { result.set(team); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        TeamModel team = (TeamModel) TestSupport.await(result);
        // Switched only after the team exists, so only the invite, the listing and the removal run
        // under this locale.
        Locale.setDefault(new Locale("ar", "EG"));

        TeamsServices.inviteMember(context, team.id, other.id, TestSupport.strings(result));
        assertEquals("Member added", TestSupport.await(result));
        assertEquals(2, members(context, team.id, result).size());
        TeamsServices.removeMember(context, team.id, other.id, TestSupport.strings(result));
        assertEquals("Member removed", TestSupport.await(result));
    }

    /**
     * Fetches the team's members through the shared reference and waits for them. A failure stores
     * the response String, which makes the cast to ArrayList throw here.
     */
    private static ArrayList<TeamMemberModel> members(Context context, int teamId, AtomicReference<Object> result) {
        TeamsServices.getTeamMembers(context, teamId, new TeamMemberListCallback() {
            @Override public void onSuccess(ArrayList<TeamMemberModel> members) { result.set(members); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        // The cast from Object to a generic list cannot be checked at run time, hence the
        // suppression.
        @SuppressWarnings("unchecked")
        ArrayList<TeamMemberModel> members = (ArrayList<TeamMemberModel>) TestSupport.await(result);
        return members;
    }


}
