/*
 * Calls LineCanvas's static rules directly: scoring, segment meeting, point in polygon, wall
 * crossing, coordinate unpacking, ball setup, bouncing and line hits. Each test writes the public
 * static fields the method reads, then calls it, so all tests share one global state. Only the
 * bounce test puts back what it changes. Points are packed with x in the high 16 bits and y in the
 * low 16, as unpackCoord's halves show.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// LineCanvas's own rules that play rests on.
public class RulesTest
{
    /**
     * Drives the game through Game.menu(1) and Game.key(5) once, before any test writes
     * LineCanvas's statics.
     */
    @BeforeClass
    public static void startALevel() throws Exception
    {
        Game.menu( 1 );
        Game.key( 5 );
    }

    @Test
    public void areaAndBonusScores()
    {
        assertEquals( 0, LineCanvas.scoreForPercent( 75 ) );
        assertEquals( 1000, LineCanvas.scoreForPercent( 80 ) );
        assertEquals( 3300, LineCanvas.scoreForPercent( 87 ) );
        assertEquals( 7500, LineCanvas.scoreForPercent( 100 ) );
        assertEquals( 150, LineCanvas.bonusScore( 100 ) );
        assertEquals( 0, LineCanvas.bonusScore( 0 ) );
    }

    @Test
    public void segmentsMeetWhenTheyCrossOrTouchInAnyOrder()
    {
        // The arguments are two segments, x1, y1, x2, y2 then x3, y3, x4, y4. Here the vertical at
        // x 5 from y 0 to 10 crosses the horizontal at y 5 at (5, 5). The next line reverses both
        // segments' endpoints.
        assertTrue( LineCanvas.segmentsIntersect( 5, 0, 5, 10, 0, 5, 10, 5 ) );
        assertTrue( LineCanvas.segmentsIntersect( 5, 10, 5, 0, 10, 5, 0, 5 ) );
        assertTrue( LineCanvas.segmentsIntersect( 0, 0, 0, 5, 0, 5, 9, 5 ) );
        // This vertical stops at y 4, one short of the horizontal.
        assertFalse( LineCanvas.segmentsIntersect( 5, 0, 5, 4, 0, 5, 10, 5 ) );
        assertFalse( LineCanvas.segmentsIntersect( 0, 0, 9, 0, 0, 2, 9, 2 ) );
    }

    @Test
    public void pointsInsideThePolygonCrossAnOddNumberOfEdges()
    {
        // The corners (10,10), (20,10), (20,20) and (10,20) are copied into pathPoints, and
        // pathCount is set to 3 for these four points.
        int[] square = { 10 << 16 | 10, 20 << 16 | 10, 20 << 16 | 20, 10 << 16 | 20 };
        System.arraycopy( square, 0, LineCanvas.pathPoints, 0, 4 );
        LineCanvas.pathCount = 3;
        assertTrue( LineCanvas.isInside( 15, 15 ) );
        assertFalse( LineCanvas.isInside( 5, 15 ) );
        assertFalse( LineCanvas.isInside( 25, 15 ) );
        assertFalse( LineCanvas.isInside( 15, 25 ) );
    }

    @Test
    public void crossingTheWallBorderNamesTheWallCell()
    {
        // For (12,2) to (12,4), crossPoint holds the start. For (4,10) to (2,10), it holds the
        // end. So the named cell is not always the start.
        assertTrue( LineCanvas.crossesWall( 12, 2, 12, 4 ) );
        assertEquals( 12 << 16 | 2, LineCanvas.crossPoint );
        assertTrue( LineCanvas.crossesWall( 4, 10, 2, 10 ) );
        assertEquals( 2 << 16 | 10, LineCanvas.crossPoint );
        assertFalse( LineCanvas.crossesWall( 10, 10, 12, 10 ) );
        assertFalse( LineCanvas.crossesWall( 4, 2, 6, 2 ) );
    }

    @Test
    public void packedCoordinatesKeepTheirSign()
    {
        // Index 0 reads the high half and 1 the low half, each as a signed 16-bit value: 0xffff
        // gives -1 and 0xfffd gives -3.
        assertEquals( -1, LineCanvas.unpackCoord( 0xffff0001, 0 ) );
        assertEquals( 1, LineCanvas.unpackCoord( 0xffff0001, 1 ) );
        assertEquals( -3, LineCanvas.unpackCoord( 7 << 16 | 0xfffd, 1 ) );
    }

    @Test
    public void eachKindOfBallGetsItsLevelsSpeed()
    {
        LineCanvas.setupBalls( 2 );
        assertEquals( 2, LineCanvas.ballCount );
        // This entry is read as a velocity, and at level 2 its larger component in absolute value
        // must be 2.
        int velocity = LineCanvas.ballPositions[3];
        assertEquals( 2, Math.max( Math.abs( LineCanvas.unpackCoord( velocity, 0 ) ),
                Math.abs( LineCanvas.unpackCoord( velocity, 1 ) ) ) );
        LineCanvas.setupBalls( 5 );
        assertEquals( 3, LineCanvas.ballCount );
        assertTrue( LineCanvas.bigBallBlinks );
    }

    @Test
    public void aBallBouncesOntoAFreeCell()
    {
        // a wall below right sends a small ball moving (2, 2) up, a wall above right sends it left
        int[] grid = LineCanvas.mapGrid.clone();
        int h = LineCanvas.smallBallCells;
        for ( int x = 16; x < 30 + h; x++ )
        {
            for ( int y = 16; y < 30 + h; y++ )
                LineCanvas.mapGrid[y * LineCanvas.gridW + x] =
                        x == 21 + h && y == 21 + h || x == 22 && y == 18 ? 14 : 0;
        }
        // From (20,20) with velocity (2,2), the expected next cell (18,22) is the start moved by
        // (-2,2).
        LineCanvas.movingMainBall = false;
        LineCanvas.probeX = 20;
        LineCanvas.probeY = 20;
        LineCanvas.velX = 2;
        LineCanvas.velY = 2;
        LineCanvas.nextX = 22;
        LineCanvas.nextY = 22;
        LineCanvas.adjustDirection( 1 );
        boolean blocked = LineCanvas.isBlocked( LineCanvas.nextX, LineCanvas.nextY );
        // The saved grid goes back before any assertion, so a failing check cannot leave the
        // altered grid for other tests.
        LineCanvas.mapGrid = grid;
        assertFalse( blocked );
        assertEquals( 18, LineCanvas.nextX );
        assertEquals( 22, LineCanvas.nextY );
    }

    @Test
    public void theBlinkingBigBallDestroysALineNearIt()
    {
        // Entries 0 and 2 hold (10,20) and (10,3), a vertical line at x 10. A ball at (12,10), two
        // cells away, hits it only while blinking.
        LineCanvas.drawingPath = true;
        LineCanvas.pathSize = 2;
        LineCanvas.pathBuffer[2] = 10 << 16 | 3;
        LineCanvas.pathBuffer[0] = 10 << 16 | 20;
        LineCanvas.ballPositions[0] = 12 << 16 | 10;
        LineCanvas.blinking = false;
        assertFalse( LineCanvas.hitsPath() );
        LineCanvas.blinking = true;
        assertTrue( LineCanvas.hitsPath() );
        LineCanvas.ballPositions[0] = 40 << 16 | 10;
        assertFalse( LineCanvas.hitsPath() );
    }
}
