package com.googlecode.jalberel.interpreter;

/**
 * Interpreter settings handed to ScalaScriptProcess; the player runs its one interpreter with
 * none.
 */
public class InterpreterConfiguration {
}
