/* Stand-in for the game's native library nmb: MainActivity loads it; the real one is built with the game. */
void nmb(void) {}
