/*
 * Checks what happens when enemies, chasers and the player's HitEffect touch each other. Each test
 * first brings the game to its title screen through Phone.title. Contacts are made by calling
 * onCollide directly, and the result is read from the player's state field, the actors' fields and
 * the static counters in Nemo. The last test follows one hit through HitEffect.step on a small map
 * until the player is idle again.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Contact and chase rules of Enemy, Chaser and HitEffect, the player's hit effect.
 */
public class ActorsTest
{
    @Before
    public void onTitle()
    {
        Phone.title();
    }

    /**
     * Builds a new HitEffect each time. With firing set, fire() is called before it is returned,
     * and the contact rules below treat a firing player differently from an idle one.
     */
    private static HitEffect player(boolean firing)
    {
        HitEffect player = new HitEffect(new Sprite(6, 3, 3));
        if(firing)
            player.fire();
        return player;
    }

    @Test
    public void enemyContactDependsOnMode()
    {
        Enemy life = new Enemy(new Sprite(11, 3), 1);
        // The same enemy is touched twice. Afterwards the test expects lives to read 7, the
        // enemy's mode to read 4 and its sprite to be hidden.
        life.onCollide(player(false));
        life.onCollide(player(false));
        assertEquals(7, Nemo.lives);
        assertEquals(4, life.mode);
        assertFalse(life.sprite.isVisible());
        new Enemy(new Sprite(10, 3), 2).onCollide(player(false));
        assertEquals(7, Nemo.shots);
        Enemy spikes = new Enemy(new Sprite(0, 2, 2), 3);
        HitEffect player = player(false);
        // On frame 0 this mode-3 enemy leaves the player at state 0. After setFrame(1) the same
        // contact puts the player into state 2, so whether it hurts depends on its current frame.
        spikes.onCollide(player);
        assertEquals(0, player.state);
        spikes.sprite.setFrame(1);
        spikes.onCollide(player);
        assertEquals(2, player.state);
        player = player(false);
        // A mode-5 enemy is expected to leave an idle player's state unchanged at 0.
        new Enemy(new Sprite(9, 1), 5).onCollide(player);
        assertEquals(0, player.state);
    }

    @Test
    public void wandererHurtsIdlePlayerAndIsKnockedAwayByFiringOne()
    {
        HitEffect player = player(false);
        new Enemy(new Sprite(0, 2, 2), 0).onCollide(player);
        assertEquals(2, player.state);
        Enemy wanderer = new Enemy(new Sprite(0, 2, 2), 0);
        player = player(true);
        // Two contacts with a firing player leave the wanderer's aiState at 14, tally at 10 and
        // the player in state 1. An idle player gets state 2 instead, as the contact just above
        // shows.
        wanderer.onCollide(player);
        wanderer.onCollide(player);
        assertEquals(14, wanderer.aiState);
        assertEquals(10, Nemo.tally);
        assertEquals(1, player.state);
    }

    @Test
    public void chaserStartsWithinRangeAndHurtsOnlyWhileChasing()
    {
        HitEffect player = player(false);
        Chaser chaser = new Chaser(new Sprite(3, 1, 1), 3, -2, 0, 50, player);
        // Positions are 16.16 fixed point, as the shifts show. At x = 50 one update does not start
        // the chase: the chaser stays in state 0 and its contact leaves the player untouched.
        chaser.setPosition(50 << 16, 0);
        chaser.update();
        chaser.onCollide(player);
        assertEquals(0, chaser.state);
        assertEquals(0, player.state);
        // One pixel closer, at 49, the chaser does start. Two updates leave it at 47, so x has
        // dropped by 2 in all.
        chaser.setPosition(49 << 16, 0);
        chaser.update();
        chaser.update();
        assertEquals(47 << 16, chaser.x);
        chaser.onCollide(player);
        assertEquals(2, player.state);
        player = player(true);
        // Once it is chasing, the same contact with a firing player puts the chaser into state 3
        // and tally at 10, while an idle player was hurt just before.
        chaser.onCollide(player);
        assertEquals(3, chaser.state);
        assertEquals(10, Nemo.tally);
    }

    @Test
    public void hitJittersTakesALifeBlinksAndReturnsToIdle()
    {
        ScrollingBackground map = ScrollingBackgroundTest.map();
        HitEffect player = player(false);
        player.setPosition(40, 30);
        player.setHitBox(0, 0, 100, 100);
        player.activate();
        boolean moved = false;
        // Runs hurtTicks + 1 steps. Each step must keep state 2 and x within one pixel of 40, and
        // at least one step must move x off 40.
        for(int i = 0; i <= Nemo.hurtTicks; i++)
        {
            player.step(map);
            assertEquals(2, player.state);
            assertTrue(Math.abs(player.x - 40) <= 1);
            moved |= player.x != 40;
        }
        assertTrue(moved);
        // The next step ends the jitter: state becomes 3, x is back at exactly 40 and lives reads
        // 5.
        player.step(map);
        assertEquals(3, player.state);
        assertEquals(40, player.x);
        assertEquals(5, Nemo.lives);
        boolean hidden = false;
        // Steps until state leaves 3. The sprite must be hidden on at least one of those steps,
        // and visible again once state is back at 0.
        while(player.state == 3)
        {
            player.step(map);
            hidden |= !player.sprite.isVisible();
        }
        assertTrue(hidden);
        assertTrue(player.sprite.isVisible());
        assertEquals(0, player.state);
    }
}
