package com.torrovio.pos;

import javafx.application.Application;

/**
 * Main class of the jar. A class that extends Application cannot be the main class on the class
 * path, so this plain class launches PosFxApplication.
 */
public class Launcher {

    public static void main(String[] args) {
        // Arguments reach Spring through getParameters().getRaw() in PosFxApplication.init.
        Application.launch(PosFxApplication.class, args);
    }
}
