// Stand-in for Confluence: the installed languages.
package com.atlassian.confluence.languages;

import java.util.List;

public class LanguageManager {
    private final List<Language> languages;

    public LanguageManager(List<Language> languages) {
        this.languages = List.copyOf(languages);
    }

    public List<Language> getLanguages() {
        return languages;
    }
}
