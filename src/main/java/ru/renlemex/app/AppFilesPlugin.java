package ru.renlemex.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Capacitor plugin "AppFiles", registered by MainActivity; nothing native calls a member of it. */
@CapacitorPlugin(name = "AppFiles")
public class AppFilesPlugin extends Plugin {
}
