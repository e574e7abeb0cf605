package unnamed;

/**
 * Multi-tap keypad: keys[charSet][key] lists the characters one key cycles through, for the
 * digit keys 0 to 9, '*' (10) and '#' (11). The charsets are Russian, Latin upper case, Latin
 * lower case, symbols and digits; titles names each.
 */
final class CharTables {
	static final String[] titles = {"абв", "ABC", "abc", "!?#", "123"};

	/**
	 * Repeated presses step through a key's string; in Latin upper case, key 2 gives A, B, C, then
	 * the digit 2.
	 */
	static final String[][] keys = {
		{" 0", ".,-?!1", "абвг2", "деёжз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9", ".,-/", "#"},
		{" 0", ".,-?!1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", ".,-/", "#"},
		{" 0", ".,-?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", ".,-/", "#"},
		{" 0", ".,?!", "-_/", "()\"", "'`:", ";@&", "+=*", "<>%", "[]#", "$~^", ".,-/", "#"},
		{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"}
	};
}
