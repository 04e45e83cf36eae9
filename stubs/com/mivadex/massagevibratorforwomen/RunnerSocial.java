package com.mivadex.massagevibratorforwomen;

/**
 * Stand-in for the game runner's extension base class (the runner is a host, not rebuilt).
 */
public class RunnerSocial {
}
