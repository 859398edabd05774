/*
 * Holds the level's static objects bucketed by ground tile and pushes the visible ones into a
 * Scene on each render. loadLevel reads source definitions from a ConfigFile and /scale.cfg. Some
 * sources become MovingUnit types; the rest become template ModelNodes, and each object listed
 * under a tile gets a copy of its template in that tile's array. render maps the camera and view
 * bounds to tile coordinates, removes the nodes it added on the previous call, and adds the
 * objects of every tile in range, ring by ring around the camera tile.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TileGrid
{
	public int tileSize;

	/**
	 * Grid extent and origin in tile units; tiles are stored row by row, with z as the row.
	 */
	private int tilesX;
	private int tilesZ;
	private int minX;
	private int minZ;

	private TileObject[][] tileObjects;
	private RaceWorld world;

	public ModelNode startNode = null;
	public ModelNode endNode = null;

	/**
	 * Shared result buffer for toTileCoords; each call overwrites it, so values must be copied out
	 * before the next call.
	 */
	private int[] tileCoord = new int[ 2 ];
	/**
	 * Nodes added to the Scene by the last render, removed at the start of the next one.
	 */
	private ModelNode[] activeNodes = new ModelNode[ 128 ];
	private int activeCount = 0;

	public TileGrid( RaceWorld world )
	{
		this.world = world;
	}

	public final void loadLevel( ConfigFile config )
	{
		final int MAX_HARDCODED_OBJECTS = 30;
		// Maps a hardcoded type index to the source index that supplies it; -1 means none.
		int[] sources = new int[ MAX_HARDCODED_OBJECTS ];
		for ( int i = 0; i < MAX_HARDCODED_OBJECTS; ++i )
			sources[ i ] = -1;
		int startSource = -1;
		int endSource = -1;
		int length = 0;
		// With no sources the method returns before any grid state is set, leaving tileObjects
		// null.
		if ( ( length = config.getInt( "nSources" ) ) <= 0 )
			return;
		tileSize = config.getInt( "tileSize" );
		int[] tiles = config.getIntArray( "tilesXZ" );
		tilesX = tiles[ 0 ];
		tilesZ = tiles[ 1 ];
		int[] offset;
		minX = ( offset = config.getIntArray( "minXZ" ) )[ 0 ];
		minZ = offset[ 1 ];
		TileObject[] sourcesbuffer = new TileObject[ length ];
		// Check scale config and keywords
		ConfigFile cwFile = new ConfigFile( "/scale.cfg" );
		String[] flashlight = cwFile.getStringArray( "flashlight" );

		for ( int i = 0; i < sourcesbuffer.length; i++ )
		{
			String id = "source" + i + ".";
			String name = ( config.getString( id + "3D" ) );
			String[] texture = config.getStringArray( id + "texture" );
			int[] topoY = config.getIntArray( id + "topoY" );
			String comment = config.getString( id + "comment" );
			// 65535 marks sources that get no model and no hardcoded type
			int goHardcoded = -1;
			if ( name.indexOf( "/c_" ) == 0 )
				goHardcoded = 10;
			if ( name.equals( "/mtl02" ) )
				goHardcoded = 20;
			if ( name.equals( "/mtl01" ) )
				goHardcoded = 65535;
			if ( name.indexOf( "/flash_" ) == 0 )
				goHardcoded = 65535;
			// The flashlight list is checked last, so a match overrides the prefix rules above.
			if ( flashlight != null )
			{
				for ( int p = 0; p < flashlight.length; p++ )
				{
					if ( flashlight[ p ].equals( name ) )
					{
						goHardcoded = 21;
					}
				}
			}
			// Typed sources record their config keys in the MovingUnit tables and get a TileObject
			// without a node.
			if ( goHardcoded >= 0 )
			{
				if ( goHardcoded != 65535 )
				{
					MovingUnit.modelNames[ goHardcoded ] = "source" + i + ".3D";
					MovingUnit.textureNames[ goHardcoded ] = "source" + i + ".texture";
					sources[ goHardcoded ] = i;
				}
				TileObject o = new TileObject( null, topoY, comment );
				sourcesbuffer[ i ] = o;
			}
			else
			{
				ModelNode c = new ModelNode( name, texture[ 0 ] );
				c.transform = new Matrix();
				if ( Scene.flag16Names != null )
				{
					for ( int p = 0; p < Scene.flag16Names.length; p++ )
					{
						if ( Scene.flag16Names[ p ].equals( name ) )
						{
							c.flags |= 0x10;
						}
					}
				}
				if ( Scene.flag256Names != null )
				{
					for ( int p = 0; p < Scene.flag256Names.length; p++ )
					{
						if ( Scene.flag256Names[ p ].equals( name ) )
						{
							c.flags |= 0x100;
						}
					}
				}
				if ( Scene.highlightNames != null )
				{
					for ( int p = 0; p < Scene.highlightNames.length; p++ )
					{
						if ( Scene.highlightNames[ p ].equals( name ) )
						{
							c.highlighted = true;
						}
					}
				}
				if ( name.indexOf( "/start" ) == 0 )
				{
					// Start and end sources replace the flags with exactly 0x10, dropping any bits
					// set above.
					c.flags = 0x10;
					startSource = i;
				}
				if ( name.indexOf( "/end" ) == 0 )
				{
					c.flags = 0x10;
					endSource = i;
				}
				// Drops the first character, so /tree becomes the scale.cfg key prefix tree.
				String sw = name.substring( 1, name.length() );
				long[] translation = cwFile.getLongArray( sw + ".center" );
				int noscale = cwFile.getInt( sw + ".noscale" );
				if ( translation != null )
				{
					c.center = new Vec3( translation[ 0 ], translation[ 1 ], translation[ 2 ] );
				}
				if ( noscale > 0 )
				{
					c.flags |= 0x10000;
				}
				TileObject o = new TileObject( c, topoY, comment );
				sourcesbuffer[ i ] = o;
			}
		}

		System.gc();

		Vector[] buckets = new Vector[ tilesX * tilesZ ];
		for ( int tz = minZ; tz < minZ + tilesZ; tz++ )
		{
			for ( int tx = minX; tx < minX + tilesX; tx++ )
			{
				// Example: minX -2, tilesX 5, tx 0 and tz = minZ + 1 give 2 + 5 = 7.
				int bucketIdx = ( tx - minX ) + ( tz - minZ ) * tilesX;

				// Objects are numbered 0, 1, ... per tile until the tile key is missing.
				for ( int j = 0; true; j++ )
				{
					String id = "tile(" + tx + "," + tz + ")";
					String oid = id + ".object" + j + ".";
					String sourceId = null;
					if ( ( sourceId = config.getString( oid + "tile" ) ) == null )
						break;
					int[] translation = config.getIntArray( oid + "translation" );
					int[] rotate = config.getIntArray( oid + "rotate" );
					// Skips the 6-character source prefix, so source12 gives 12.
					int oidx = Integer.parseInt( sourceId.substring( 6 ) );
					short specs = config.getShort( oid + "id" );
					TileObject src = sourcesbuffer[ oidx ];

					for ( int z = 0; z < MAX_HARDCODED_OBJECTS; z++ )
					{
						if ( sources[ z ] == oidx )
						{
							// Each placement of a typed source spawns a MovingUnit at the tile
							// centre in 12.20 fixed point: tileSize 8 and tx 3 give 28, passed as
							// 28 * 1048576.
							MovingUnit.create( config, z, specs, config.getIntArray( oid + "translation" ), config.getIntArray( oid + "rotate" ), new Vec3( ( tx * tileSize + tileSize / 2 ) * 1048576L, 0L, ( tz * tileSize + tileSize / 2 ) * 1048576L ), world );
							break;
						}
					}

					if ( src.node != null )
					{
						if ( j == 0 )
						{
							// Set on the shared template, so this copy and every later copy of
							// that source carry the bit.
							src.node.flags |= 0x10000;
						}
						ModelNode c = new ModelNode( src.node );
						c.transform = new Matrix();
						if ( translation != null )
						{
							// Config translations are whole units, shifted into 12.20 fixed point.
							c.position.setComponents( translation[ 0 ] * 1048576L, translation[ 1 ] * 1048576L, translation[ 2 ] * 1048576L );
						}
						else
						{
							c.position.setComponents( ( tx * tileSize + tileSize / 2 ) * 1048576L,
							        0L,
							        ( tz * tileSize + tileSize / 2 ) * 1048576L );
						}
						if ( rotate != null )
						{
							// Only the fourth rotate value is used, as a rotation about Y.
							long a = rotate[ 3 ] * 18301L;
							c.transform.rotateY( a );
						}
						TileObject o = new TileObject( c, src.topoY, src.comment );
						if ( buckets[ bucketIdx ] == null )
							buckets[ bucketIdx ] = new Vector();
						buckets[ bucketIdx ].addElement( o );
						// If the start or end source is placed more than once, the last copy
						// placed wins.
						if ( startSource == oidx )
							startNode = c;
						if ( endSource == oidx )
							endNode = c;
					}
				}
			}
		}

		// Tiles with no objects keep a null entry, which getTileObjects returns and render skips.
		tileObjects = new TileObject[ buckets.length ][];
		for ( int k = 0; k < buckets.length; k++ )
		{
			Vector b = buckets[ k ];
			if ( b != null )
			{
				tileObjects[ k ] = new TileObject[ b.size() ];
				for ( int j = 0; j < b.size(); j++ )
				{
					tileObjects[ k ][ j ] = (TileObject) b.elementAt( j );
				}
			}
		}

		System.gc();
	}

	private TileObject[] getTileObjects( int x, int z )
	{
		x -= minX;
		z -= minZ;
		// Coordinates outside the grid yield null rather than an index error.
		if ( x < 0 || z < 0 || x >= tilesX || z >= tilesZ )
			return null;
		return tileObjects[ x + z * tilesX ];
	}

	private int[] toTileCoords( long x, long z )
	{
		// The shift drops the 20 fraction bits. Java division truncates toward zero, so a negative
		// value with a remainder steps down one: -3 units with tileSize 8 gives 0, corrected to
		// -1.
		tileCoord[ 0 ] = (int) ( x >> 20 ) / tileSize;
		if ( x < 0 && (int) ( x >> 20 ) % tileSize != 0 )
			tileCoord[ 0 ]--;

		tileCoord[ 1 ] = (int) ( z >> 20 ) / tileSize;
		if ( z < 0 && (int) ( z >> 20 ) % tileSize != 0 )
			tileCoord[ 1 ]--;

		return tileCoord;
	}

	public final void render( Scene config, Graphics g, long minX, long minZ, long maxX, long maxZ )
	{
		config.drawnTiles = 0;
		releaseActive( config );

		// Copied to locals because the following toTileCoords calls reuse the same array.
		int[] tilePos = toTileCoords( config.camera.position.x, config.camera.position.z );
		int tp_x = tilePos[ 0 ];
		int tp_z = tilePos[ 1 ];

		// Initialize tile x/z min and max
		int[] topleftbounds = toTileCoords( minX, minZ );

		// The bounds are widened by one tile on each side.
		int tmin_x = topleftbounds[ 0 ] - 1;
		int tmin_z = topleftbounds[ 1 ] - 1;

		int[] rightbottombounds = toTileCoords( maxX, maxZ );

		int tmax_x = rightbottombounds[ 0 ] + 1;
		int tmax_z = rightbottombounds[ 1 ] + 1;

		// Farthest Chebyshev distance from the camera tile to a bound: camera at 5 with bounds
		// 3..8 gives ring 3.
		int maxRing = Math.max( Math.max( tp_x - tmin_x, tmax_x - tp_x ), Math.max( tp_z - tmin_z, tmax_z - tp_z ) );

		// Draw rings of tiles from the farthest to the one holding the player
		for ( int i = maxRing; i >= 0; i-- )
		{
			// Each ring rescans the whole rectangle and keeps only tiles at exactly that distance,
			// so nearer tiles are added after farther ones.
			for ( int tx = tmin_x; tx <= tmax_x; tx++ )
			{
				for ( int tz = tmin_z; tz <= tmax_z; tz++ )
				{
					int dist = Math.max( Math.abs( tx - tp_x ), Math.abs( tz - tp_z ) );
					if ( dist == i )
					{
						TileObject[] tiles = getTileObjects( tx, tz );
						if ( tiles != null )
						{
							config.drawnTiles++;
							renderTiles( config, tiles );
						}
					}
				}
			}
		}
	}

	private void releaseActive( Scene config )
	{
		for ( int i = 0; i < activeCount; i++ )
		{
			// Undoes every addModel made by the previous render before new nodes are added.
			config.removeModel( activeNodes[ i ] );
		}
		activeCount = 0;
	}

	private void renderTiles( Scene config, TileObject[] tiles )
	{
		for ( TileObject obj : tiles )
		{
			ModelNode node = obj.node;
			config.addModel( node );
			// Doubles when full, for example from 128 to 256 slots, keeping the nodes already
			// recorded.
			if ( activeCount == activeNodes.length )
			{
				ModelNode[] grown = new ModelNode[ activeCount * 2 ];
				System.arraycopy( activeNodes, 0, grown, 0, activeCount );
				activeNodes = grown;
			}
			activeNodes[ activeCount++ ] = node;
		}
	}

}
