/** The player's record as the server sends it (Dialogs.player). */
public final class LevelInfo {
	public int id, level, exp, minExp, maxExp, energy, maxEnergy, gold, rice, bean, gender, houseId, houseLevel;
	public String name, moneyText;
}
