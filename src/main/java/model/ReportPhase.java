/*
 * Phases used as keys of PresetPropertyStore's EnumMap.
 */
package model;

/**
 * The app phases that carry preset properties.
 */
public enum ReportPhase {
    AppStart,
    AppEnd,
    AppInstall
}
