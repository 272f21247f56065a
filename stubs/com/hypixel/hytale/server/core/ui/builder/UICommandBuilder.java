/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The layouts a page appends and the values it sets, by "#Id.Property". */
public class UICommandBuilder {

    private final List<String> documents = new ArrayList<>();
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void append(String documentPath) {
        documents.add(documentPath);
    }

    public void set(String selector, String value) {
        values.put(selector, value);
    }

    public void set(String selector, boolean value) {
        values.put(selector, value);
    }

    public List<String> getDocuments() {
        return documents;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
