/*
 * Draws a series of text screens out of a shared particle array. tick runs update, or
 * updateCountUp when countUp is set, only while state is 2. reset sets state to 2, and the finish
 * sets it to 3 and calls listener.start. Each time timer runs out, resetGlyphs sends the glyphs
 * from index 366 up flying with random velocities, and drawText lays out the next screen, with
 * measureScale shrinking the text to fit its row. update walks phase 0 (headline), 1 (days until
 * targetMonth/targetDay) and 2 (firstLine/secondLine), skipping each one whose flag is off, and
 * phase only advances while inputState is not active.
 */
package app.creature;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Calendar;

import entity.Entity;

public class Countdown extends Entity {

    /**
     * currentText holds whatever computeDaysUntil last produced, either the day count or the
     * holiday text; calls that return -1 leave it unchanged.
     */
    String firstLine, secondLine, currentText;

    String headline = "Love";
    String dayLabel = "        days";
    String holiday = "Valentines";
    String holidayLabel = "         day         ";

    /**
     * These lengths count characters without spaces. Above 20, a pair of lines is shown
     * alternately in one row instead of being stacked in two rows.
     */
    int holidayLength = 10, holidayLabelLength = 3, firstLength, secondLength;
    float interval = 25;

    boolean countUp = false;
    /**
     * Number of alternating frames in one phase; setInterval keeps it even so both lines are shown
     * equally often.
     */
    int evenSteps = 4;

    public boolean firstActive, secondActive, countdownActive;

    ArrayList<String> words = new ArrayList<>();
    ArrayList<Integer> wordTypes = new ArrayList<>();

    int wordIndex = 0;

    boolean started = false;
    /**
     * Index one past the last glyph drawn. 366 is the value reset restores and the lower bound of
     * the launch loop in resetGlyphs.
     */
    int visibleCount = 366;

    public Sensor inputState;
    public Creature listener;

    Feather[] glyphs;
    int startX;

    GlyphRenderer glyphRenderer;

    /**
     * state 2 means running and 3 means finished; the constructor leaves it at 0, so tick does
     * nothing until reset is called.
     */
    int sequenceDelay, state, alternateCounter;
    public int phase;
    float timer;

    public boolean finalHold = true;

    /**
     * targetMonth uses Calendar's zero-based months, so the defaults mean February 14.
     */
    public int targetDay = 14, targetMonth = 1;

    public Countdown(float x, float y, float z, Feather[] particleGroup, int groupStart, AssetManager assetManager) {
        super(x, y, z, 0);
        glyphs = particleGroup;
        startX = groupStart;
        glyphRenderer = new GlyphRenderer(assetManager, particleGroup);
        sequenceDelay = 10;
        state = 0;
        timer = 0;
        countdownActive = true;
        firstActive = true;
        secondActive = false;
        alternateCounter = 0;
        phase = 0;
        // nextUpdate of 0 and lastDays of -1 make the first computeDaysUntil call compute a real
        // value instead of returning -1.
        nextUpdate = 0;
        lastDays = -1;
    }

    /**
     * Right after reset this only sets started, since no screen has been drawn yet. Later calls
     * park the glyphs between the last drawn index and 700 at the origin, then give every glyph
     * from 366 up to at least 700 a random velocity and launch it, so the old screen scatters
     * before the next is drawn.
     */
    private void resetGlyphs() {


        if (started) {
            // Capping at the array length keeps the launch loop inside the array.
            if (visibleCount > glyphs.length) {
                visibleCount = glyphs.length;
            }
            if (visibleCount < 700) {
                for (int j = visibleCount; j < 700; j++) {

                    glyphs[j].position.set(0, 0, 0);
                }
                visibleCount = 700;
            }
            for (int i = 366; i < visibleCount; i++) {
                Feather p = glyphs[i];
                p.randomizeVelocity(10, 180);
                p.launch();
            }

        }
        started = true;
    }


    /**
     * Acts once per timeout: timer counts down by dt, and when it runs out it is refilled (with
     * interval, or 10 in the alternating branches) and one screen is drawn. Phases whose flag is
     * off are skipped within the same call, so with firstActive false the countdown appears on the
     * very first tick.
     */
    public void update(float dt) {

        timer -= dt;
        if (timer > 0) return;
        timer = interval;

        resetGlyphs();
        if (firstActive) {

            if (phase == 0) {
                visibleCount = drawText(startX, 2, headline, measureScale(headline, 6.5f, 0.95f));
            }
        }

        if (!firstActive) {

            if (phase == 0) {
                phase++;
            }
        }

        if (countdownActive) {

            if (phase == 1) {
                // Yields 0 on the target day, 1 for tomorrow, 2 for two or more days, or -1 when
                // the day has not changed since the last result; on -1, dayLabel and currentText
                // keep their previous values.
                int days = computeDaysUntil();

                if (days == 0) {
                    dayLabel = holidayLabel;
                } else if (days == 2) {
                    dayLabel = "        days        ";
                } else if (days == 1) {
                    dayLabel = "         day         ";
                }


                // lastDays is only assigned here while it is still -1, so the choice between the
                // holiday layout and the count layout is fixed by the first real result.
                if (lastDays == -1) {
                    if (days != -1) {
                        lastDays = days;
                    }
                }

                if (lastDays == 0) {

                    // An empty holiday label shows the holiday text alone.
                    if (holidayLabelLength == 0) {
                        visibleCount = drawText(startX, 2, currentText, measureScale(currentText, 6.5f, 0.9f));

                    } else if(holidayLength > 20 || holidayLabelLength > 20){
                        if (alternateCounter % 2 == 0) {
                            visibleCount = drawText(startX, 2, currentText, measureScale(currentText, 6.5f, 0.7f));
                        } else {
                            visibleCount = drawText(startX, 2, dayLabel, measureScale(dayLabel, 6.5f, 0.7f));

                        }
                        alternateCounter++;
                        if (alternateCounter < evenSteps) {
                            // Stepping phase back cancels the advance at the end of update, so
                            // this phase repeats until alternateCounter reaches evenSteps. While
                            // input is active there is no advance to cancel.
                            if (!inputState.isActive()) phase--;

                        } else {
                            alternateCounter = 0;
                        }
                        timer = 10;
                    } else {
                        // Otherwise the text goes in the upper row and the label in the narrower
                        // lower row, each sized to its own width.
                        visibleCount = drawText(startX, 0, currentText, measureScale(currentText, 6.5f, 0.7f));
                        visibleCount = drawText(visibleCount, 1, dayLabel, measureScale(dayLabel, 4.5f, 0.7f));
                    }

                } else {
                    // On other days the count is centred in the middle row and the label is drawn
                    // beneath it at the fixed scale 0.35.
                    visibleCount = drawText(startX, 2, currentText, measureScale(currentText, 6.5f, 1));
                    visibleCount = drawText(visibleCount, 1, dayLabel, 0.35f);
                }
            }
        }

        if (!countdownActive) {
            if (phase == 1) {
                phase++;
            }
        }


        if (secondActive) {
            if (phase == 2) {

                if (secondLength == 0) {
                    visibleCount = drawText(startX, 2, firstLine, measureScale(firstLine, 6.5f, 0.7f));
                } else if (firstLength > 20 || secondLength > 20) {

                    if (alternateCounter % 2 == 0) {
                        visibleCount = drawText(startX, 2, firstLine, measureScale(firstLine, 6.5f, 0.7f));
                    } else {
                        visibleCount = drawText(startX, 2, secondLine, measureScale(secondLine, 6.5f, 0.7f));

                    }
                    alternateCounter++;
                    if (alternateCounter < evenSteps) {
                        if (!inputState.isActive()) phase--;

                    } else {
                        alternateCounter = 0;
                    }
                    timer = 10;
                } else {
                    // Both lines use the smaller of the two fitted scales so they match in size;
                    // for example, if the first line fits at 0.7 and the second only at 0.5, both
                    // draw at 0.5.
                    float scale1 = measureScale(firstLine, 6.5f, 0.7f);
                    float scale2 = measureScale(secondLine, 4.5f, 0.7f);
                    float scale = scale1 > scale2 ? scale2 : scale1;
                    visibleCount = drawText(startX, 0, firstLine, scale);
                    visibleCount = drawText(visibleCount, 1,secondLine, scale);
                }

            }
        }

        if (!secondActive) {

            if (phase == 2) {
                phase++;
            }
        }

        // Clearing finalHold lets phase 3 advance straight to 4 and then past 4 in the same call,
        // so the sequence ends one interval earlier.
        if (!finalHold) {

            if (phase == 3) {
                phase++;
            }
        }


        // While input is inactive, the phase advances once per screen, and once it passes 4, state
        // becomes 3 so tick stops, then listener starts. While input is active, the current screen
        // is redrawn each interval.
        if (!inputState.isActive()) {

            phase++;
            if (phase > 4) {

                state = 3;

                listener.start();
            }

        }
    }

    public long nextUpdate;
    int lastDays;

    /**
     * Recomputes at most once per calendar day. nextUpdate is set to 00:00 of the next day
     * (seconds kept from now), and calls before then return -1. Otherwise it sets currentText and
     * returns 0 on the target day, 1 for tomorrow and 2 for anything further.
     */
    public int computeDaysUntil() {

        Calendar now = Calendar.getInstance();
        if (nextUpdate > now.getTimeInMillis()) return -1;

        Calendar target = Calendar.getInstance();
        Calendar nextDay = Calendar.getInstance();


        // Calendar is lenient by default, so DATE + 1 at the end of a month or year rolls over
        // into the next one.
        nextDay.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE) + 1, 0, 0);
        nextUpdate = nextDay.getTimeInMillis();
        long days;
        // If today is the target day
        if (now.get(Calendar.MONTH) == targetMonth && now.get(Calendar.DATE) == targetDay) {
            days = 0;
            currentText = holiday;

        } else {  // No, find the next target day

            // This computes an instant of time based on this year's target day
            target.setTimeZone(now.getTimeZone());
            target.set(now.get(Calendar.YEAR), targetMonth, targetDay, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));

            // Check that it is an instant in the future.  This fails once this year's target day
            // has passed.  We try those again with next year's target day
            long diff = target.getTimeInMillis() - now.getTimeInMillis();
            if (diff < 0) {
                // The next year's target takes the current hour and minute too, so diff is again a
                // whole number of days.
                target.set(now.get(Calendar.YEAR) + 1, targetMonth, targetDay, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                diff = target.getTimeInMillis() - now.getTimeInMillis();
            }

            // This computes the number of days into the future, rounded to the nearest day
            // The diff computed above is in milliseconds
            days = Math.round(diff / 86400000.0); // There are this many milliseconds in a day
            // Rounding absorbs the few milliseconds between the getInstance calls and a
            // daylight-saving hour. For example, February 10 at 15:30 gives a diff of 4 days,
            // currentText "04" and a return value of 2.
            currentText = String.valueOf(days);
            // Counts from 1 to 9 get a leading zero, so 7 becomes "07".
            if (days <= 0) {
                currentText = "Valentines";
            } else if (days < 10) {
                currentText = "0" + currentText;
            }

        }


        if (days == 0) {
            return 0;
        } else if (days == 1) {
            return 1;
        } else {
            return 2;
        }


    }

    /**
     * Shows the entries of words in order, one screen every 10 time units. An entry whose
     * wordTypes value is 2 fills one centred row; any other entry is paired with the following
     * word in the upper and lower rows, so such an entry needs a word after it. wordIndex then
     * moves past whatever was shown.
     */
    public void updateCountUp(float dt) {

        timer -= dt;
        if (timer > 0) return;

        timer = 10;


        if (started) {
            if (visibleCount > glyphs.length) {
                visibleCount = glyphs.length;
            }
            if (visibleCount < 700) {
                for (int j = visibleCount; j < 700; j++) {

                    glyphs[j].position.set(0, 0, 0);
                }
                visibleCount = 700;
            }
            for (int i = 366; i < visibleCount; i++) {
                Feather p = glyphs[i];
                p.randomizeVelocity(10, 180);
                p.launch();
            }

        }
        started = true;

        if (wordTypes.get(wordIndex) == 2) {

            visibleCount = drawText(startX, 2, words.get(wordIndex), measureScale(words.get(wordIndex), 6.5f, 0.7f));

            wordIndex++;
        } else {

            visibleCount = drawText(startX, 0, words.get(wordIndex), measureScale(words.get(wordIndex), 6.5f, 0.7f));
            visibleCount = drawText(visibleCount, 1, words.get(wordIndex + 1), measureScale(words.get(wordIndex + 1), 4.5f, 0.7f));

            wordIndex += 2;
        }


        // When the list is used up, the sequence finishes unless input is active; in that case it
        // restarts from index 1 after a full interval.
        if (!inputState.isActive()) {
            if (wordIndex >= words.size()) {

                state = 3;

                listener.start();
            }
        } else {
            if (wordIndex >= words.size()) {
                wordIndex = 1;
                timer = interval;
            }
        }
    }


    /**
     * Returns scale if the text fits width at that scale, otherwise the scale that makes it
     * exactly fill width. The text's width is the sum of its glyph widths plus 0.35 between
     * consecutive glyphs and 0.48 per space, as in drawText. For example, five glyphs of width 1
     * measure 5 + 4 × 0.35 = 6.4; with width 6.5 and scale 1.2 the result 7.68 is too wide, so 6.5
     * / 6.4 ≈ 1.016 is returned.
     */
    public float measureScale(String text, float width, float scale) {
        text = text.trim();

        int spaceCount = 0, len = 0;
        float[] widths = new float[30];
        float totalwidth = 0, spacizer = 0.35f, spaceWidth = 0.48f;

        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            // Only the first 30 glyphs are measured; later ones fall into the else branch and
            // count as spaces.
            if (!ch.equals(" ") && len < 30) {
                widths[len] = glyphRenderer.getWidth(text.substring(i, i + 1));
                totalwidth += widths[len++];
            } else {
                spaceCount++;
            }

        }

        float charWidth = len - 1;


        totalwidth = (totalwidth + (charWidth * spacizer + spaceCount * spaceWidth));


        if (totalwidth * scale > width) {
            scale = width / totalwidth;
        }

        return scale;

    }


    /**
     * Sets state to 2 so tick runs again, and rewinds phase, word position and timer so the next
     * tick draws the first screen at once; started false stops resetGlyphs from launching anything
     * on that tick.
     */
    public void reset() {
        state = 2;
        visibleCount = 366;
        phase = 0;
        wordIndex = 0;
        alternateCounter = 0;
        timer = 0;
        started = false;
    }


    public void setHoliday(String word) {
        holiday = word;
        holidayLength = word.replace(" ", "").length();


    }

    public void setHolidayLabel(String word) {
        holidayLabel = word;
        holidayLabelLength = word.replace(" ", "").length();
    }

    /**
     * Setting a line while phase 3 is current returns to phase 2 with timer 0, so the new text is
     * drawn on the next tick.
     */
    public void setFirstLine(String word) {
        if (phase == 3) {
            phase = 2;
            timer = 0;
        }
        firstLine = word;
        firstLength = word.replace(" ", "").length();

    }

    public void setSecondLine(String word) {
        if (phase == 3) {
            phase = 2;
            timer = 0;
        }
        secondLine = word;
        secondLength = word.replace(" ", "").length();
    }

    /**
     * Centres text in one row and emits its glyphs from particle index onward, returning the next
     * free index. Row 0 is the upper row and row 1 the narrower lower row; any other value gives a
     * single centred row.
     */
    public int drawText(int index, int row, String text, float scale) {

        text = text.trim();

        int spaceCount = 0, len = 0;
        float[] widths = new float[text.length()];

        float westX = -3.4f;
        float width = 6.5f;

        // The row sets the pen origin, which is stored in this entity's own position. Row 0 uses y
        // 1.3; row 1 uses y -1 with the narrower 4.5 width starting at x -2.2; any other row uses
        // y 0.5 with the 6.5 width starting at -3.4.
        if (row == 0) {
            position.y = 1.3f;
        } else if (row != 1) {
            position.y = 0.5f;
        } else {
            width = 4.5f;
            position.y = -1;
            westX = -2.2f;

        }

        position.x = westX;


        float totalwidth = 0, spacizer = 0.35f, spaceWidth = 0.48f;

        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            if (!ch.equals(" ")) {
                widths[len] = glyphRenderer.getWidth(text.substring(i, i + 1));
                totalwidth += widths[len++];

            } else {

                spaceCount++;
            }
        }


        glyphRenderer.setScale(scale);

        float charWidth = len - 1;
        // leading is half the unused width, which centres the text. For example, in row 1 a text
        // measuring 3 at scale 1 gets (4.5 - 3) / 2 = 0.75, so the pen starts at -1.45.
        float leading = (width - (totalwidth + (charWidth * spacizer + spaceCount * spaceWidth)) * scale) / 2;
        float x = position.x + leading;


        int count = 0;


        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            if (ch.equals(" ")) {
                x += spaceWidth * scale;

            } else {
                // Each glyph after the first moves right by the previous glyph's width plus the
                // 0.35 gap, and a space before it adds 0.48, all scaled, which matches the
                // measurement above.
                if (count > 0) {
                    x += (widths[count - 1] + spacizer) * scale;
                }

                glyphRenderer.getWidth(text.substring(i, i + 1));
                // emit returns how many particles the glyph used, so index ends at the next free
                // slot and can be passed in as the start of the next row.
                index += glyphRenderer.emit(x, position.y, position.z, index);

                count++;
            }
        }


        return index;
    }

    /**
     * evenSteps is interval / 8 rounded, then bumped to the next even number so the alternation
     * ends having shown each line equally often; for example, 25 gives round(3.125) = 3, which
     * becomes 4.
     */
    public void setInterval(float interval) {
        this.interval = interval;
        evenSteps = Math.round(interval / 8);
        if (evenSteps % 2 == 1) {
            evenSteps++;
        }
    }

    public void tick(float dt) {

        if (state == 2) {
            if (countUp) {
                updateCountUp(dt);
            } else {
                update(dt);
            }
        }
    }
}
