/*
 * A type 4 entry whose effect GameField applies at level start; amount and bonus are 16.16
 * fractions of the size or speed they change.
 */
public final class PowerUp extends Entry
{
    public int effect, amount, bonus;

    public final PowerUp copy()
    {
        PowerUp copy = new PowerUp();
        copy.id    = id;
        copy.type  = type;
        copy.grade = grade;
        copy.state = state;
        copy.name  = name;
        copy.imitate( this );
        return copy;
    }

    /**
     * Takes on the other's effect and values; used on a copy, so it lasts for one level only.
     */
    public final void imitate( PowerUp other )
    {
        effect = other.effect;
        amount = other.amount;
        bonus  = other.bonus;
    }
}
