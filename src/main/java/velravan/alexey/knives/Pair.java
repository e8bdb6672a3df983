package velravan.alexey.knives;

import java.util.Objects;

/**
 * Immutable pair of two values; equal and hashed by both, so it can be kept in sets of cells.
 */
public class Pair<X, Y> {

	private final X x;
	private final Y y;

	public Pair(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public X getX() {
		return x;
	}

	public Y getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		// Null gives false. Only the values are compared, never the type arguments.
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(x, other.x) && Objects.equals(y, other.y);
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y);
	}
}
