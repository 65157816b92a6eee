package com.cysadex.common.frontend;

import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import com.cysadex.log.Logger;

import java.text.Collator;

/**
 * SectionIndexer over an alphabet. It is not tied to any Cursor; instead it is
 * supplied an InitialChecker object, which returns the number of items and the
 * initial of the item at a given position.
 *
 * The items must be sorted in the same order as the supplied alphabet, since
 * a binary search is used to find the first item of each section.
 */
public class ArrayAlphabetIndexer implements SectionIndexer {

    protected final CharSequence mAlphabet;

    // Number of letters in alphabet.
    private final int mAlphabetLength;

    protected final InitialChecker mInitialChecker;

    // String array that will be shown to the user as section indexes
    private final String[] mAlphabetArray;

    // Cache of letters to list positions, cleared when the data changes
    private final SparseIntArray mAlphaMap;

    private final Collator mCollator;

    private static final Logger log = new Logger(ArrayAlphabetIndexer.class);

    /**
     * Callback interface to retrieve an initial from a list of values.
     */
    public interface InitialChecker {

        String getInitialForPosition(int position);
        int getCount();
    }

    /**
     * @param checker Helper interface for calculating section indexes
     * @param alphabet Characters to be broken into sections
     */
    public ArrayAlphabetIndexer(InitialChecker checker, CharSequence alphabet) {
        mInitialChecker = checker;
        mAlphabet = alphabet;
        mAlphabetLength = alphabet.length();
        mAlphabetArray = new String[mAlphabetLength];
        for (int i = 0; i < mAlphabetLength; i++) {
            mAlphabetArray[i] = Character.toString(mAlphabet.charAt(i));
        }
        mAlphaMap = new SparseIntArray(mAlphabetLength);
        mCollator = Collator.getInstance();
        // PRIMARY strength ignores case and accents, so "a", "A" and "á" all compare as equal.
        mCollator.setStrength(Collator.PRIMARY);
    }

    public  Object[] getSections() {
        return mAlphabetArray;
    }

    /**
     * Must be called whenever the items change, or cached positions will point at stale rows.
     */
    public void dataUpdated() {
        mAlphaMap.clear();
    }

    /**
     * Compare the initial of a word with a letter
     */
    protected int compare(String word, String letter) {
        String firstLetterOfWord;
        if (word.length() == 0) {
            // empty names are compared as a space
            firstLetterOfWord = " ";
        } else {
            firstLetterOfWord = word.substring(0, 1);
        }
        return mCollator.compare(firstLetterOfWord, letter);
    }

    /**
     * Performs a binary search or cache lookup to find the first row that
     * matches a given section's starting letter.
     * @param sectionIndex the section to search for
     * @return the row index of the first occurrence, or the nearest next letter.
     * For instance, if searching for "T" and no "T" is found, then the next row
     * appearing after "S" is returned. If there are no rows matching the given
     * section index, the returned value may be the count of items,
     * which should be treated as an index to the end of the list.
     */
    public int getPositionForSection(int sectionIndex) {
        final SparseIntArray alphaMap = mAlphaMap;
        final InitialChecker checker = mInitialChecker;
        if (checker == null || mAlphabet == null) {
            return 0;
        }

        // Check bounds
        if (sectionIndex <= 0) {
            return 0;
        }
        // Indexes past the end are clamped to the last letter.
        if (sectionIndex >= mAlphabetLength) {
            sectionIndex = mAlphabetLength - 1;
        }

        char letter = mAlphabet.charAt(sectionIndex);
        int key = letter;
        // Check map
        int lookup = alphaMap.get(key, Integer.MIN_VALUE);

        if (lookup == Integer.MIN_VALUE) {
            int count = mInitialChecker.getCount();
            String targetWord = Character.toString(letter);

            // Start the search at the position of the previous letter, if already known
            int prevLetterPos = 0;
            int lastPos = sectionIndex > 0 ?
                    alphaMap.get(mAlphabet.charAt(sectionIndex-1), Integer.MIN_VALUE) : Integer.MIN_VALUE;
            if (lastPos != Integer.MIN_VALUE) {
                prevLetterPos = Math.abs(lastPos);
            }

            int start = prevLetterPos;
            int end = count;
            int pos = (start + end) / 2;

            // Perform binary search and store found results in sorted look-up map
            while (pos < end) {
                String word = mInitialChecker.getInitialForPosition(pos);
                // A null initial makes the search step back one row. At row 0 it stops and returns
                // 0.
                if (word == null) {
                    if (pos == 0) {
                        break;
                    }
                    pos--;
                    continue;
                }
                int diff = compare(word, targetWord);
                if (diff == 0) {
                    // A match at the lower bound is already the first such row. Otherwise shrink
                    // end to keep looking earlier.
                    if (prevLetterPos == pos) {
                        break;
                    }
                    // search for first row in line.
                    end = pos;
                }
                else if (diff < 0) {
                    ++pos;
                    // Every item sorts before the letter, so count is returned to mean the end of
                    // the list.
                    if (pos >= count) {
                        pos = count;
                        break;
                    }
                    start = pos;
                    prevLetterPos = start;
                }
                else {
                    end = pos;
                }

                // pick the middle row again
                pos = (start + end) / 2;
            }
            // Results are cached, including count for letters with no rows at or after them.
            alphaMap.put(key, pos);
            return pos;
        }
        return lookup;
    }

    /**
     * Returns the section index for a given position in the list.
     * @param position the position in the list, typically this is the cursor value
     * @return the section index. Will be in the range of the alphabet array, i.e. a letter index.
     */
    public int getSectionForPosition(int position) {
        // Out-of-range positions are logged and give section 0. So does an initial that matches no
        // letter.
        try {
            // Algorithm is pretty simplistic to navigate the alphabet-ordered linear array of values.
            String word = mInitialChecker.getInitialForPosition(position);
            if (word == null) {
                return 0;
            }
            // Linear scan returning the first letter equal to the initial under the collator.
            for (int i = 0; i < mAlphabetLength; ++i) {
                if (compare(word, Character.toString(mAlphabet.charAt(i))) == 0) {
                    return i;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            log.w("Hit exception getting section", e);
        }
        return 0;
    }

}
