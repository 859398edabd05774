/*
 * Scene entry that pairs a set of LOD mesh parts with a set of skins, plus a position, transform
 * and render flags. The name-based constructors probe storage for numbered files (name, name#1,
 * ...) until one is missing. They acquire skins through ResourceCache and load each mesh once into
 * a static cache keyed by indexed name, so nodes built from the same name share the same MeshPart
 * objects and appearances. loadMeshData parses the .gen binary format with a static cursor and
 * hands the result to MeshPart.setGeometry. Skin and layer changes are pushed down to every part
 * of the node.
 */
package unnamed;

import java.util.Hashtable;

public final class ModelNode
{
	public Matrix transform;
	public Vec3 position = new Vec3();
	public Vec3 center;
	public MeshPart[] meshes;
	public ResourceCache[] skins;
	/**
	 * Render layer passed to MeshPart.setBlendMode; applySkinLayer picks 2 for blended skins,
	 * otherwise 0.
	 */
	public int layer;
	public int skinIndex = 0;
	public int lodLevel = 0;
	public boolean visible = true;
	public int flags = 0;
	public boolean highlighted = false;
	public int sceneIndex = -1;

	/**
	 * Shared by all nodes; this class only adds entries, so each indexed mesh name is loaded at
	 * most once.
	 */
	private static Hashtable meshCache = new Hashtable();

	public ModelNode( String meshName, String skinName )
	{
		lodLevel = 0;
		// The count comes from probing storage, not the cache, so it is recomputed for every node
		// even when all parts are cached.
		meshes = new MeshPart[ countMeshes( meshName ) ];
		skinIndex = 0;
		skins = new ResourceCache[ countSkins( skinName ) ];
		for ( int i = 0; i < skins.length; i++ )
			skins[ i ] = ResourceCache.acquire( indexedName( skinName, i ) );

		for ( int i = 0; i < meshes.length; i++ )
		{
			String key = indexedName( meshName, i );
			MeshPart part = (MeshPart) meshCache.get( key );
			// On a miss the part is loaded and cached; a later node with the same name reuses it
			// together with its current texture and blend mode.
			if ( part == null )
			{
				part = Scene.renderer.createMeshPart();
				part.loadMesh( indexedName( meshName, i ) );
				meshCache.put( key, part );
			}

			meshes[ i ] = part;
		}
		// Only the layer is chosen here, from the first skin; textures are bound by setSkinIndex.
		applySkinLayer();
	}

	public ModelNode( String meshName, String skinName, String[] sections )
	{
		lodLevel = 0;
		meshes = new MeshPart[ countMeshes( meshName ) ];
		skinIndex = 0;

		if ( sections == null )
		{
			skinIndex = 0;
			skins = new ResourceCache[ countSkins( skinName ) ];
			for ( int i = 0; i < skins.length; i++ )
				skins[ i ] = ResourceCache.acquire( indexedName( skinName, i ) );
		}
		else
		{
			// One skin per section name, each built from the same skinName.
			skins = new ResourceCache[ sections.length ];
			for ( int i = 0; i < skins.length; i++ )
				skins[ i ] = ResourceCache.acquireWithPalette( skinName, sections[ i ] );
		}

		for ( int i = 0; i < meshes.length; i++ )
		{
			String key = indexedName( meshName, i );
			MeshPart part;
			if ( ( part = (MeshPart) meshCache.get( key ) ) == null )
			{
				part = Scene.renderer.createMeshPart();
				part.loadMesh( indexedName( meshName, i ) );
				meshCache.put( key, part );
			}
			meshes[ i ] = part;
		}
		applySkinLayer();
	}

	public ModelNode( short[] vertices, short[] texCoords, ResourceCache cache )
	{
		lodLevel = 0;
		// Builds a single part from raw arrays that bypasses the mesh cache, with the given cache
		// as its only skin.
		meshes = new MeshPart[ 1 ];
		skinIndex = 0;
		skins = new ResourceCache[ 1 ];

		for ( int i = 0; i < skins.length; i++ )
			skins[ i ] = cache;

		for ( int i = 0; i < meshes.length; i++ )
		{
			meshes[ i ] = Scene.renderer.createMeshPart();
			meshes[ i ].setGeometry( vertices, texCoords );
		}
		applySkinLayer();
	}

	// --- File parsing helpers ---

	private boolean anyExists( String base, String[] exts )
	{
		for ( int i = 0; i < exts.length; i++ )
		{
			boolean exists;
			if ( exists = GameStorage.exists( base + exts[ i ] ) )
				return true;
		}
		return false;
	}

	private int countMeshes( String meshName )
	{
		int idx = 0;
		// A throwaway part is created only to obtain the extension list.
		String[] exts = Scene.renderer.createMeshPart().getExtensions();
		// Counting stops at the first missing index: with /a and /a#2 present but /a#1 absent, the
		// count is 1.
		while ( anyExists( indexedName( meshName, idx ), exts ) )
			idx++;
		return idx;
	}

	private int countSkins( String skinname )
	{
		int n = 0;
		String[] exts = Scene.renderer.createLoader().getExtensions();
		while ( anyExists( indexedName( skinname, n ), exts ) )
			n++;
		return n;
	}

	private String indexedName( String baseName, int n )
	{
		// Index 0 keeps the bare name; /car with 2 gives /car#2.
		return n == 0 ? baseName : baseName + '#' + n;
	}

	public final static boolean contains( Object key, Object[] array )
	{
		int i = 0;
		// equals is called on the array entries, so entries before a match must be non-null; an
		// empty array returns false.
		while ( i < array.length && !array[ i ].equals( key ) )
			i++;
		if ( i >= array.length )
			return false;
		return true;
	}

	// --- Visibility and state ---

	private void applySkinLayer()
	{
		// Requires skinIndex to be within skins; with no skins the node falls to layer 0.
		if ( skins.length > 0 && skins[ skinIndex ].isBlended() )
			setLayer( 2 );
		else
			setLayer( 0 );
	}

	public final MeshPart getMesh( int LOD )
	{
		if ( LOD < 0 )
			LOD = 0;
		// With 3 meshes, LOD 5 becomes 2 and -1 becomes 0.
		if ( LOD >= meshes.length )
			LOD = meshes.length - 1;
		return meshes[ LOD ];
	}

	// copy props
	public ModelNode( ModelNode other )
	{
		// Arrays are shared by reference; position gets a fresh Vec3 from its initializer, while
		// transform stays null and sceneIndex stays -1.
		skins = other.skins;
		meshes = other.meshes;
		// Must come after meshes is assigned, since setLayer loops over them and reapplies the
		// blend mode to the shared parts.
		setLayer( other.layer );
		lodLevel = other.lodLevel;
		skinIndex = other.skinIndex;
		visible = other.visible;
		center = other.center;
		flags = other.flags;
		highlighted = other.highlighted;
	}

	public final void setSkinIndex( int skinIdx )
	{
		if ( skinIdx < 0 )
			skinIdx = 0;
		if ( skinIdx >= skins.length )
			skinIdx = skins.length - 1;
		skinIndex = skinIdx;

		for ( int i = 0; i < meshes.length; i++ )
			meshes[ i ].setSkin( skins[ skinIndex ] );
	}

	public final void setLayer( int newLayer )
	{
		layer = newLayer;
		// Because parts come from the cache, this also changes how other nodes with the same mesh
		// name draw.
		for ( int i = 0; i < meshes.length; i++ )
			meshes[ i ].setBlendMode( layer );
	}

	// Loads mesh data from a .gen file
	private static int readPos = 0;
	/**
	 * The cursor and buffer are static, so only one loadMeshData can run at a time; the buffer is
	 * released once parsing ends.
	 */
	private static byte[] fileData;

	public static final boolean loadMeshData( String path, MeshPart mean )
	{
		readPos = 0;
		short[] verticesPacked = null;
		int[] vbIndicesPacked = null;
		short[] textcoordPacked = null;
		short[] tbIndicesPacked = null;
		boolean vbiEqualsTbi = true;

		fileData = GameStorage.readBytes( path );
		if ( fileData == null )
			fileData = GameStorage.readBytes( path.substring( 0, path.indexOf( '.' ) ) );

		if ( fileData == null )
			return false;

		// The leading tag is read only to advance past it.
		String tag = readTag();

		short mHeaderSize = readShort();
		int mHeaderEnd = readPos + mHeaderSize;

		byte vertSize = readByte();
		long avScale = readFixed();
		short avTrX = readShort();
		short avTrY = readShort();
		short avTrZ = readShort();

		// Jumping to the recorded end skips any header bytes beyond the fields read above.
		readPos = mHeaderEnd;

		// Read all pools
		while ( readPos < fileData.length )
		{
			tag = readTag();
			short poolSize = readShort();
			// Taken before the pool body is read, so the jump at the loop's end skips unknown tags
			// and any unread bytes.
			int pooloff = readPos + poolSize;

			if ( tag.equals( "TUVC" ) ) // Texture coord pool
			{
				textcoordPacked = new short[ poolSize ];
				for ( int i = 0; i < poolSize; i++ )
					textcoordPacked[ i ] = readUnsignedByte();
			}
			else
			if ( tag.equals( "TIDX" ) ) // Texture index pool
			{
				tbIndicesPacked = new short[ poolSize / 2 ];
				for ( int i = 0; i < poolSize / 2; i++ )
					tbIndicesPacked[ i ] = readShort();
				// A separate texture index pool means positions and texture pairs are indexed
				// independently.
				vbiEqualsTbi = false;
			}
			else
			if ( tag.equals( "VERT" ) ) // Vertex pool
			{
				// Length is the component count, pool bytes divided by bytes per component.
				verticesPacked = new short[ poolSize / (int) vertSize ];
				if ( vertSize == 1 )
				{
					for ( int i = 0; i < poolSize; i += 3 )
					{
						// avScale is 12.20 fixed point: byte 200 with scale 0.5 (524288) gives
						// (200 * 524288) >> 20 = 100, and then the translation is added.
						verticesPacked[ i ] = (short) ( ( ( ( readUnsignedByte() * avScale ) >> 20 ) ) + (long) avTrX );
						verticesPacked[ i + 1 ] = (short) ( ( ( ( readUnsignedByte() * avScale ) >> 20 ) ) + (long) avTrY );
						verticesPacked[ i + 2 ] = (short) ( ( ( ( readUnsignedByte() * avScale ) >> 20 ) ) + (long) avTrZ );
					}
				}
				else
				{
					for ( int i = 0; i < poolSize / 2; i += 3 )
					{
						// Two-byte components are used as stored, with no scale or translation.
						verticesPacked[ i ] = readShort();
						verticesPacked[ i + 1 ] = readShort();
						verticesPacked[ i + 2 ] = readShort();
					}
				}
			}
			else if ( tag.equals( "VIDX" ) ) // Index pool VBO
			{
				vbIndicesPacked = new int[ poolSize / 2 ];
				for ( int i = 0; i < poolSize / 2; i++ )
				{
					// Signed shorts are widened to int.
					vbIndicesPacked[ i ] = readShort();
				}
			}

			readPos = pooloff;
		}

		short[] vertices, textcoord;
		if ( !vbiEqualsTbi )
		{

			// Entry i takes the position named by VIDX[i] and the texture pair named by TIDX[i],
			// and the index list becomes 0..n-1. setGeometry therefore receives equal counts and
			// does not expand again.
			vertices = new short[ vbIndicesPacked.length * 3 ];

			for ( int i = 0; i < vbIndicesPacked.length; i++ )
			{
				vertices[ i * 3 ] = verticesPacked[ vbIndicesPacked[ i ] * 3 ];
				vertices[ i * 3 + 1 ] = verticesPacked[ vbIndicesPacked[ i ] * 3 + 1 ];
				vertices[ i * 3 + 2 ] = verticesPacked[ vbIndicesPacked[ i ] * 3 + 2 ];
			}

			textcoord = new short[ vbIndicesPacked.length * 2 ];

			for ( int i = 0; i < tbIndicesPacked.length; i++ )
			{
				textcoord[ i * 2 ] = textcoordPacked[ tbIndicesPacked[ i ] * 2 ];
				textcoord[ i * 2 + 1 ] = textcoordPacked[ tbIndicesPacked[ i ] * 2 + 1 ];
			}

			for ( int i = 0; i < vbIndicesPacked.length; i++ ) {
				vbIndicesPacked[ i ] = i;
			}
		}
		else
		{
			// Shared indexing passes the pools through; setGeometry expands them if their counts
			// differ.
			vertices = verticesPacked;
			textcoord = textcoordPacked;
		}

		fileData = null;

		mean.setGeometry( vertices, textcoord, vbIndicesPacked );
		return true;
	}

	private static short readUnsignedByte()
	{
		return (short) ( fileData[ readPos++ ] & 255 );
	}

	// Reads a big-endian float and converts it to 12.20 fixed point
	private static long readFixed()
	{
		long result = 0;

		float fc = Float.intBitsToFloat( ( ( fileData[ readPos++ ] & 255 ) << 24 ) + ( ( fileData[ readPos++ ] & 255 ) << 16 ) + ( ( fileData[ readPos++ ] & 255 ) << 8 ) + ( ( fileData[ readPos++ ] & 255 ) ) );

		// 1.5 becomes 1572864 (1.5 * 2^20); any fraction below 2^-20 is truncated.
		result = (long) ( fc * (float) ( 1 << 20 ) );

		return result;
	}

	private static short readShort()
	{
		// Big-endian and signed: bytes 0x01 0x02 give 258, and 0xFF 0xFF gives -1.
		short s = (short) ( ( ( fileData[ readPos++ ] & 255 ) << 8 ) + ( ( fileData[ readPos++ ] & 255 ) ) );
		return s;
	}

	private static String readTag()
	{
		// Four bytes, each cast straight to a char.
		String s = "" + ( (char) fileData[ readPos++ ] ) + ( (char) fileData[ readPos++ ] ) + ( (char) fileData[ readPos++ ] ) + ( (char) fileData[ readPos++ ] );
		return s;
	}

	private static byte readByte()
	{
		// Returns the byte signed.
		return fileData[ readPos++ ];
	}
}
