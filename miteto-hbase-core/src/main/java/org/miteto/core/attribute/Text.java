/*
 * Matches string property values against text conditions, either on the whole value or on its
 * lower-cased words; test rejects nulls and passes both strings to the constant's own rule.
 */
package org.miteto.core.attribute;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Text predicates on string property values. The CONTAINS forms look at the words of the value:
 * runs of letters and digits, compared in lower case.
 */
public enum Text {

    CONTAINS {
        @Override
        boolean holds(String value, String condition) {
            // Every word of the condition must be among the value's words, in any order: "Graph
            // Database" contains "database graph"; a condition with no words always holds.
            return tokenize(value).containsAll(tokenize(condition));
        }
    },

    CONTAINS_PREFIX {
        @Override
        boolean holds(String value, String condition) {
            // Lower-cased but not split, so a prefix holding a space never matches a word.
            String prefix = condition.toLowerCase();
            return tokenize(value).stream().anyMatch(word -> word.startsWith(prefix));
        }
    },

    CONTAINS_REGEX {
        @Override
        boolean holds(String value, String condition) {
            // The condition is not lower-cased and must match a whole lower-cased word.
            return tokenize(value).stream().anyMatch(word -> word.matches(condition));
        }
    },

    CONTAINS_FUZZY {
        @Override
        boolean holds(String value, String condition) {
            String term = condition.toLowerCase();
            return tokenize(value).stream().anyMatch(word -> isFuzzy(word, term));
        }
    },

    PREFIX {
        @Override
        boolean holds(String value, String condition) {
            // PREFIX, REGEX and FUZZY work on the whole value and are case-sensitive.
            return value.startsWith(condition);
        }
    },

    REGEX {
        @Override
        boolean holds(String value, String condition) {
            return value.matches(condition);
        }
    },

    FUZZY {
        @Override
        boolean holds(String value, String condition) {
            return isFuzzy(value, condition);
        }
    };

    abstract boolean holds(String value, String condition);

    public boolean test(Object value, Object condition) {
        if (value == null || condition == null) {
            return false;
        }
        return holds((String) value, (String) condition);
    }

    private static List<String> tokenize(String text) {
        List<String> words = new ArrayList<>();
        // Splitting leaves an empty first piece when the text starts with a separator; it is
        // dropped, so "Hi, Bob-2" gives hi, bob, 2.
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /**
     * Whether the Levenshtein distance is within what the condition's length allows:
     * none under 3 characters, 1 under 6, else 2.
     */
    private static boolean isFuzzy(String value, String condition) {
        // "graph" has 5 characters, so "grape", one edit away, matches.
        int maxDistance = condition.length() < 3 ? 0 : condition.length() < 6 ? 1 : 2;
        return LevenshteinDistance.getDefaultInstance().apply(value, condition) <= maxDistance;
    }
}
