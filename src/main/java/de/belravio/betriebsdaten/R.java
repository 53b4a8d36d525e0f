package de.belravio.betriebsdaten;

public final class R {
	private R() {}
}
