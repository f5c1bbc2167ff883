import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Challenge mode's rules: a level's result (the questions it took) graded against the level's
 * three limits, and the records and open levels that results leave in the profile.
 */
public class ChallengeRulesTest {

    @Test
    public void aResultIsGradedAgainstTheThreeLimitsShownForTheLevel() {
        // The pars of the levels (58L) run from 6 to 18.
        for (int par = 6; par <= 18; par++) {
            // The thresholds the match builds for this par.
            short[] table = new BattleState(0, par, 1).levelTable();
            for (int result = 1; result <= 2 * par; result++) {
                // 0 gold, 1 silver, 2 bronze: the first limit the result stays within; 3 none.
                int grade = 0;
                // The expected grade comes straight from medalLimit, and both ranking methods must
                // agree with it.
                while (grade < 3 && result > TextResources.medalLimit(grade, par)) {
                    grade++;
                }
                assertEquals("par " + par + ", result " + result, grade, ActionRouter.percentRank(result, par));
                assertEquals("par " + par + ", result " + result, grade, ActionRouter.findSegment(result, table));
            }
            // -1 stands for no record.
            assertEquals("no record, no medal", 3, ActionRouter.percentRank(-1, par));
        }
    }

    @Test
    public void aMedalKeepsTheBestResultAndOpensTheNextLevel() {
        PlayerState profile = new PlayerState(0);
        PlayerStats records = profile.stats;
        // A new profile has only level 0 open.
        assertTrue(profile.isWithinRange(0));
        assertFalse(profile.isWithinRange(1));

        // Without a medal the result is still stored as the best, but no level opens.
        records.recordLevelResult(0, 12, false);
        assertEquals(12, records.getBest(0));
        assertFalse("no medal opens no level", profile.isWithinRange(1));

        records.recordLevelResult(0, 7, true);
        records.recordLevelResult(0, 9, true);
        // Fewer questions is better, so 7 stays and 9 does not replace it.
        assertEquals(7, records.getBest(0));
        assertEquals(0, records.getPeak());
        assertEquals(0, records.getRecordIndex());
        assertTrue(profile.isWithinRange(1));
        assertFalse(profile.isWithinRange(2));
        // -1 marks a level with no result yet.
        assertEquals(-1, records.getBest(1));
    }
}
