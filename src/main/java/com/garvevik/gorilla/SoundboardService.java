package com.garvevik.gorilla;

/**
 * The audio service the soundboard screen binds and drives.
 */
public class SoundboardService extends AudioService {
}
