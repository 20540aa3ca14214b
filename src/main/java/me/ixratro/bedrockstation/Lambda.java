package me.ixratro.bedrockstation;

interface Lambda {
    void l() throws Exception;
}
